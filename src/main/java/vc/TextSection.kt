package vc

class TextSection(val title: String, val text: String)
