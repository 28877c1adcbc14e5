package com.jetbrains.serialization
