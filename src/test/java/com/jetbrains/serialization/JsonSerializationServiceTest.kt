/*
 * Checks JsonSerializationService through its serialize, deserialize and defineSerializers calls,
 * with each test on a new service so registrations never carry between tests. Item and Holder
 * cover plain and @Contextual properties, while Circle and Drawing cover a property typed by the
 * interface Shape. UuidSerializer marks its output with a prefix so a test can see which
 * registration produced a value.
 */
package com.jetbrains.serialization

import kotlinx.serialization.Contextual
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.polymorphic
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

@Serializable
data class Item(val name: String, val count: Int)

@Serializable
data class Holder(@Contextual val id: UUID)

interface Shape

@Serializable
data class Circle(val radius: Int) : Shape

@Serializable
data class Drawing(val shape: Shape)

class UuidSerializer(private val prefix: String) : KSerializer<UUID> {
  override val descriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(prefix + value)
  /**
   * With prefix "id:", the text "id:" followed by the UUID string loses those three characters
   * before parsing, and text lacking the prefix is parsed as it stands.
   */
  override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString().removePrefix(prefix))
}

class JsonSerializationServiceTest {
  private val uuid = UUID.fromString("123e4567-e89b-12d3-a456-426614174000")

  @Test
  fun `serialize and deserialize a Serializable value`() {
    val service = JsonSerializationService()
    assertEquals("""{"name":"a","count":1}""", service.serialize(Item::class, Item("a", 1)))
    assertEquals(Item("b", 2), service.deserialize(Item::class, """{"name":"b","count":2}"""))
  }

  @Test
  fun `no serializer or a missing field throws SerializationException`() {
    val service = JsonSerializationService()
    // Any has no generated serializer, and the test expects SerializationException rather than
    // some other failure.
    assertFailsWith<SerializationException> { service.serialize(Any::class, Any()) }
    // count has no default value, so JSON without it must fail to decode.
    assertFailsWith<SerializationException> { service.deserialize(Item::class, """{"name":"a"}""") }
  }

  @Test
  fun `a contextual serializer serves the type itself and a Contextual property`() {
    val service = JsonSerializationService()
    service.defineSerializers { contextual(UUID::class, UuidSerializer("id:")) }
    // The one registration serves a direct request for UUID as well as the @Contextual property of
    // Holder checked below.
    assertEquals("\"id:$uuid\"", service.serialize(UUID::class, uuid))
    assertEquals(uuid, service.deserialize(UUID::class, "\"id:$uuid\""))
    val json = """{"id":"id:$uuid"}"""
    assertEquals(json, service.serialize(Holder::class, Holder(uuid)))
    assertEquals(Holder(uuid), service.deserialize(Holder::class, json))
  }

  @Test
  fun `a later definition takes effect and the most recent one wins`() {
    val service = JsonSerializationService()
    // Serializing first checks that a definition made after the service has already been used
    // still takes effect.
    service.serialize(Item::class, Item("a", 1))
    service.defineSerializers { contextual(UUID::class, UuidSerializer("a:")) }
    assertEquals("""{"id":"a:$uuid"}""", service.serialize(Holder::class, Holder(uuid)))
    // Registering UUID again replaces the earlier serializer, as the "b:" prefix in the next
    // output shows.
    service.defineSerializers { contextual(UUID::class, UuidSerializer("b:")) }
    assertEquals("""{"id":"b:$uuid"}""", service.serialize(Holder::class, Holder(uuid)))
  }

  @Test
  fun `a polymorphic registration round-trips a base-typed property`() {
    val service = JsonSerializationService()
    service.defineSerializers { polymorphic(Shape::class) { subclass(Circle::class, Circle.serializer()) } }
    // Only the round trip is asserted, not the JSON form of the polymorphic value.
    val json = service.serialize(Drawing::class, Drawing(Circle(3)))
    assertEquals(Drawing(Circle(3)), service.deserialize(Drawing::class, json))
  }
}
