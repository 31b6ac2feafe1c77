package net.daldetra.apcore.sync.usersync

enum class UserItem { PhotoRating }
