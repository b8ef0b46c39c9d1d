package com.ralreza.app.ui.theme

import androidx.compose.ui.graphics.Color

// ---------- Light ----------
val LightPalette = RalreZaPalette(
    false,
    Color(0xFFEEF4FF),
    Color(0xFFF9FCFF),
    Color(0xFFE6EFFB),
    Color(0xFF6FA9FF),
    Color(0xFFFFC06B),
    Color(0xFF7FDCC0),
    Color(0xFF0B6BD6),
    Color(0xFF05548F),
    Color(0xFFFFFFFF),
    Color(0xFFF7A429),
    Color(0xCCFFFFFF),
    Color(0x8FFFFFFF),
    Color(0xE6FFFFFF),
    Color(0xF0FFFFFF),
    Color(0xD1FFFFFF),
    Color(0x9EFFFFFF),
    Color(0x1F0B1B2B),
    Color(0xFF0B1B2B),
    Color(0xFF46586F),
    Color(0xFF8598B0),
    Color(0xFF0F9D63),
    Color(0xFFDEF6EC),
    Color(0xFFD64545),
    Color(0x1F0B6BD6),
    Color(0x241B3A66),
    Color(0x0F0B1B2B)
)

// ---------- Dark ----------
val DarkPalette = RalreZaPalette(
    true,
    Color(0xFF060B14),
    Color(0xFF0C1524),
    Color(0xFF070D18),
    Color(0xFF1E63C8),
    Color(0xFFB9711F),
    Color(0xFF15755C),
    Color(0xFF5AAEFF),
    Color(0xFF2D7FD1),
    Color(0xFF04121F),
    Color(0xFFFFB65C),
    Color(0xC71B2740),
    Color(0x9E0E1728),
    Color(0x2EFFFFFF),
    Color(0xE022304C),
    Color(0xB3131E31),
    Color(0x14FFFFFF),
    Color(0x29FFFFFF),
    Color(0xFFEAF1FB),
    Color(0xFFA9BAD1),
    Color(0xFF7689A2),
    Color(0xFF3ED9A0),
    Color(0xFF11322A),
    Color(0xFFFF7A7A),
    Color(0x2958AEFF),
    Color(0x8C000000),
    Color(0x14FFFFFF)
)
