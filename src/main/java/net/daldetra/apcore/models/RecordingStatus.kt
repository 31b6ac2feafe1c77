package net.daldetra.apcore.models

enum class RecordingStatus { Active, Paused, Finished }
