package com.jetbrains.serialization

import kotlinx.serialization.SerializationException
import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlin.reflect.KClass

/**
 * Provides value serialization and deserialization services. During serialization it may be necessary to
 * provide custom serializers for types; deserialization uses the same registered serializers.
 */
interface JsonSerializationService {

  /**
   * Provides a way to add more custom serializers.
   */
  fun defineSerializers(buildAction: SerializersModuleBuilder.() -> Unit)

  /**
   * Serializes value provided in [value] using serializer for the [type] value and returns serialized string.
   * @see defineSerializers for the way to provide custom serializers.
   */
  @Throws(SerializationException::class)
  fun <T : Any> serialize(type: KClass<T>, value: T): String

  /**
   * Deserializes value provided in [serializedValue] using serializer for the [type] value and returns value instance.
   * @see defineSerializers for the way to provide custom serializers.
   */
  @Throws(SerializationException::class)
  fun <T : Any> deserialize(type: KClass<T>, serializedValue: String): T
}

/** Creates a new [JsonSerializationService] with no custom serializers defined. */
fun JsonSerializationService(): JsonSerializationService = KotlinxSerializationService()
