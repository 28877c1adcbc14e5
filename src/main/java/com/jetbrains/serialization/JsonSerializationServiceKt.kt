package com.jetbrains.serialization

/** Creates a new [JsonSerializationService] with no custom serializers defined. */
fun JsonSerializationService(): JsonSerializationService = KotlinxSerializationService()
