#!/usr/bin/env python3
"""Writes the game's data into src/main/resources, in the formats GameTask reads
(see the README): /txt (strings), /m (sprite table, levels, behaviour tables)
and the placeholder images. Run it from anywhere: python3 tools/make_data.py"""
import os
import struct
import zlib

from strings import LANGUAGES

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
SECTIONS = 23  # the code reads sections 0..22


def s8(v):
    return struct.pack(">b", v)


def u8(v):
    return struct.pack(">B", v)


def s16(v):
    return struct.pack(">h", v)


def s32(v):
    return struct.pack(">i", v)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---- /txt: 5 languages x 101 strings, each s16 length + bytes (char - 32, or char - 65 past 126)
def encode_text(text):
    data = bytearray()
    for ch in text.encode("latin-1"):
        data.append(ch - 32 if ch <= 126 else ch - 65)
    return s16(len(data)) + bytes(data)


def make_text():
    return b"".join(encode_text(t) for language in LANGUAGES for t in language)


# ---- images: plain rectangles, one colour a region, the rest transparent
def png(width, height, regions):
    rows = []
    for y in range(height):
        row = bytearray(b"\0")
        for x in range(width):
            pixel = (0, 0, 0, 0)
            for (rx, ry, rw, rh, rgb) in regions:
                if rx <= x < rx + rw and ry <= y < ry + rh:
                    pixel = ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)
            row += bytes(pixel)
        rows.append(bytes(row))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    header = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


def plain(width, height, rgb):
    return png(width, height, [(0, 0, width, height, rgb)])


# ---- sprite table (section 0)
SHEET = 7
# frame shapes: width, height, colour; the anchor is the feet (bottom centre)
SHAPES = [
    ("stand", 10, 30, 0x4060C0), ("crouch", 10, 20, 0x3050A0), ("air", 10, 24, 0x5070D0),
    ("punch", 14, 30, 0x6080E0), ("dead", 24, 8, 0x304080),
    ("guard", 10, 30, 0xC04040), ("strike", 14, 30, 0xE06060), ("hurt", 10, 30, 0xF0A0A0),
    ("body", 24, 8, 0x803030), ("heavy", 14, 30, 0x902020),
    ("batarangs", 8, 8, 0xE0E040), ("charges", 8, 8, 0xE09030), ("health", 8, 8, 0x40C040),
    ("switch", 6, 10, 0x909090), ("pressed", 6, 10, 0x60E060), ("door", 10, 40, 0x806040),
    ("batarang", 6, 3, 0xF0F0F0), ("spark", 8, 8, 0xFFFFA0), ("seen", 4, 8, 0xFF2020),
    ("heard", 4, 8, 0xFFE020),
]
SHAPE_INDEX = dict((name, i) for i, (name, w, h, c) in enumerate(SHAPES))

# sprite id -> (shape, length in ticks); ids not named draw as a guard
SPRITES = {1: ("guard", 4), 2: ("strike", 4), 3: ("hurt", 4), 4: ("body", 4), 5: ("heavy", 4),
           6: ("strike", 4), 7: ("hurt", 4), 8: ("body", 4), 10: ("batarangs", 4),
           11: ("charges", 4), 12: ("health", 4), 13: ("switch", 4), 14: ("pressed", 4),
           15: ("door", 4), 81: ("spark", 3), 82: ("seen", 4), 83: ("heard", 4),
           151: ("batarang", 4)}
CROUCHED = [88, 89, 95, 109, 110, 114, 115, 125, 126, 128, 149, 155]
AIRBORNE = [92, 93, 96, 117, 118, 120, 121, 129, 130, 131, 139, 141, 142, 143, 144, 145, 146, 147]
PUNCHES = [84, 85, 90, 91]
# one-shot player animations and their length; the others loop (length 4)
LENGTHS = {84: 3, 85: 3, 86: 4, 87: 3, 88: 4, 89: 3, 90: 3, 91: 4, 97: 4, 100: 6, 101: 5, 102: 4,
           104: 4, 105: 6, 107: 3, 108: 6, 110: 2, 111: 3, 112: 2, 113: 4, 114: 4, 115: 4,
           116: 4, 117: 2, 118: 2, 119: 4, 120: 2, 122: 10, 123: 6, 124: 4, 125: 6, 126: 4,
           127: 4, 128: 4, 132: 3, 137: 2, 138: 2, 140: 2, 141: 2, 144: 2, 145: 3, 146: 3,
           147: 3, 148: 4, 149: 3, 150: 3, 152: 3, 154: 3, 155: 6}
# Actor.playerNextAnim: what follows each player animation 84..155 (-1: loops)
NEXT = {84: 85, 85: 94, 86: 94, 87: 94, 88: 95, 89: 95, 90: 91, 91: 94, 97: 98, 100: 94,
        101: 94, 102: 94, 104: 98, 105: 94, 107: 94, 110: 95, 111: 98, 112: 103, 113: 94,
        114: 95, 115: 95, 116: 94, 117: 96, 118: 96, 119: 94, 120: 96, 122: 108, 123: 124,
        124: 94, 125: 126, 126: 95, 127: 123, 128: 125, 132: 133, 137: 94, 138: 94, 140: 94,
        141: 142, 144: 96, 145: 96, 146: 96, 147: 96, 148: 94, 149: 103, 150: 103, 152: 94,
        154: 94, 155: 95}


def packed(value, shift):
    """A signed offset as Actor.boxOffsetX/Y decode it: 10-bit two's complement."""
    return (value & 0x3FF) << shift


def sheet_layout():
    x = 0
    layout = []
    for (name, w, h, colour) in SHAPES:
        layout.append((x, w, h, colour))
        x += w + 2
    return layout, x


def sprite_shape(sprite):
    if sprite in SPRITES:
        return SPRITES[sprite]
    if sprite >= 84:
        shape = "stand"
        if sprite in CROUCHED:
            shape = "crouch"
        elif sprite in AIRBORNE:
            shape = "air"
        elif sprite in PUNCHES:
            shape = "punch"
        elif sprite in (108, 122):
            shape = "dead"
        return (shape, LENGTHS.get(sprite, 4))
    return ("guard", 4)


def make_sprite_table():
    layout, width = sheet_layout()
    data = s16(156) + s16(len(SHAPES))
    for (x, w, h, colour) in layout:
        # x word: image x, anchor (w / 2, h - 1); y word: image y 0, overlay point above the head
        data += s32(x << 20 | packed(w // 2, 0) | packed(h - 1, 10))
        data += s32(packed(0, 0) | packed(-h - 4, 10))
        data += s8(w) + s8(h) + s8(31)
    for sprite in range(156):
        shape, length = sprite_shape(sprite)
        data += s32(SHAPE_INDEX[shape] | length << 16 | SHEET << 24 | SHEET << 28)
    data += s16(72) + b"".join(s16(NEXT.get(anim, -1)) for anim in range(84, 156))
    return data


def make_sheet():
    layout, width = sheet_layout()
    return png(width, 40, [(x, 0, w, h, colour) for (x, w, h, colour) in layout])


def make_sections(sections):
    header = 1 + 4 * (SECTIONS + 1)
    offsets = [header]
    for body in sections:
        offsets.append(offsets[-1] + len(body))
    return u8(SECTIONS + 1) + b"".join(s32(o) for o in offsets) + b"".join(sections)


def main():
    sections = [b""] * SECTIONS
    sections[0] = make_sprite_table()
    write("m", make_sections(sections))
    write("txt", make_text())
    write("b.png", plain(120, 40, 0x203040))
    write("i10.png", plain(100, 40, 0x302010))
    write("i11.png", plain(176, 24, 0x202030))
    write("i14.png", plain(140, 60, 0x303030))
    write("i6.png", plain(128, 20, 0x505050))


if __name__ == "__main__":
    main()
