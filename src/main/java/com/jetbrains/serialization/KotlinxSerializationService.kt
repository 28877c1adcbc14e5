/*
 * Serializes and deserializes values as JSON with kotlinx.serialization, preferring a contextual
 * serializer registered through defineSerializers over the class's own serializer.
 * defineSerializers merges new registrations into the module and sets a flag so the
 * jsonSerialization getter builds a Json bound to the current module.
 */
package com.jetbrains.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlinx.serialization.modules.overwriteWith
import kotlin.reflect.KClass

internal class KotlinxSerializationService : JsonSerializationService {
  /**
   * Starts empty; each defineSerializers call replaces it with a merged module in which later
   * registrations win for the same type.
   */
  private var serializerModule: SerializersModule = SerializersModule {}

  private var cachedJsonSerializationEntryPoint: Json = Json {
    serializersModule = this@KotlinxSerializationService.serializerModule
  }
  private var newJsonSerializerRequired: Boolean = false

  private val jsonSerialization: Json
    get() {
      // A Json keeps the module it was built with, so a new instance is built here to see
      // serializers defined since.
      if (newJsonSerializerRequired) {
        cachedJsonSerializationEntryPoint = Json {
          serializersModule = this@KotlinxSerializationService.serializerModule
        }
      }
      return cachedJsonSerializationEntryPoint
    }

  @OptIn(InternalSerializationApi::class)
  override fun <T : Any> serialize(type: KClass<T>, value: T): String {
    // Falls back to type.serializer() only when no contextual serializer is registered for the
    // type.
    val serializer = serializerModule.getContextual(type) ?: type.serializer()
    return jsonSerialization.encodeToString(serializer, value)
  }

  @OptIn(InternalSerializationApi::class)
  override fun <T : Any> deserialize(
    type: KClass<T>,
    serializedValue: String,
  ): T {
    return jsonSerialization.decodeFromString(serializerModule.getContextual(type) ?: type.serializer(), serializedValue)
  }

  override fun defineSerializers(buildAction: SerializersModuleBuilder.() -> Unit) {
    newJsonSerializerRequired = true
    serializerModule = serializerModule.overwriteWith(SerializersModule(buildAction))
  }
}
