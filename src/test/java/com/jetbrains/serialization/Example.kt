package com.jetbrains.serialization

import kotlinx.serialization.Serializable

@Serializable
data class Book(val title: String, val pages: Int)

/** Serializes a [Book] to JSON with a new service and reads it back. */
fun main() {
  val service = JsonSerializationService()
  val json = service.serialize(Book::class, Book("Kotlin", 300))
  println(json)
  println(service.deserialize(Book::class, json))
}
