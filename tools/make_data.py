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
    layout = sheet_layout()[0]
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


# ---- levels (sections 1-4): records tagged 2 player, 3 actor, 4 map, 5 marker
EMPTY, SOLID = 0x00, 0x41  # collision in bits 6-7, tileset graphic in bits 0-5
FLOOR = 17  # the floor's top row; feet stand in row 16


def tiles(columns, rows, solids):
    """A floor with solid blocks (c0, c1, r0, r1) on it."""
    grid = [EMPTY] * (columns * rows)
    for (c0, c1, r0, r1) in [(0, columns - 1, FLOOR, rows - 1)] + list(solids):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                grid[r * columns + c] = SOLID
    return grid


def run_length(grid):
    data = bytearray()
    i = 0
    while i < len(grid):
        data.append(grid[i])
        run = 1
        while i + run < len(grid) and grid[i + run] == grid[i] and run < 64:
            run += 1
        if run > 1:
            data += s8(-(run - 1))
        i += run
    return bytes(data)


def map_record(tileset, columns, rows, grid):
    encoded = run_length(grid)
    return s8(4) + s8(tileset) + s16(columns) + s16(rows) + s16(len(encoded)) + encoded


def player(column, batarangs, charges, grapple):
    return s8(2) + s16(column) + s16(FLOOR - 1) + u8(0) + s8(batarangs) + s8(charges) + u8(grapple) + u8(0)


def actor(column, idle, actor_type, right=0, facing_left=False, kind=0):
    return (s8(3) + s8(kind) + s16(column) + s16(FLOOR - 1) + s8(idle) + s8(actor_type) + s8(0) + s8(right)
            + u8(facing_left) + u8(1) + u8(0))


def marker(column, action):
    return s8(5) + s16(column) + s16(FLOOR - 1) + s8(action)


GUARD, PICKUP, DOOR, HEAVY = 1, 4, 5, 8
BATARANGS, CHARGES, HEALTH, SWITCH = 3, 4, 5, 7  # the pickup and switch states of slot 4


def make_levels():
    # level 11: a step, four heavies to take down, a door that opens after the fourth
    level11 = (player(3, 3, 1, 0) + marker(5, 66) + marker(42, 58) + marker(56, 57)
               + b"".join(actor(c, 1, HEAVY) for c in (16, 22, 28, 34))
               + actor(13, BATARANGS, PICKUP) + actor(46, 1, DOOR, right=4, kind=10)
               + map_record(4, 64, 20, tiles(64, 20, [(10, 10, 16, 16)])))
    # level 12: a health pickup, a guard that strikes, a wall to climb
    level12 = (player(3, 3, 2, 0) + marker(52, 57)
               + actor(10, HEALTH, PICKUP) + actor(24, 1, GUARD, facing_left=True)
               + map_record(12, 56, 20, tiles(56, 20, [(34, 35, FLOOR - 2, FLOOR - 1)])))
    # level 13: a guard, a charge pickup, the grapple under a high ceiling beside a platform
    level13 = (player(3, 2, 1, 1) + marker(52, 57)
               + actor(10, CHARGES, PICKUP) + actor(40, 1, GUARD, facing_left=True)
               + map_record(12, 56, 20, tiles(56, 20, [(14, 18, 2, 2), (20, 25, 12, 12)])))
    # level 14: six switches and the door they open
    level14 = (player(3, 3, 1, 0) + marker(48, 57)
               + b"".join(actor(c, SWITCH, PICKUP) for c in (8, 12, 16, 20, 24, 28))
               + actor(36, 1, DOOR, right=6, kind=10)
               + map_record(4, 56, 20, tiles(56, 20, [])))
    return [level11, level12, level13, level14]


# ---- behaviour tables (sections 7, 13-16 and 22)
GO, ATTACK, BACK, STAY, COLLECT = 0, 2, 3, 4, 5  # how Actor.resolveTransition takes a transition
DEFAULT = 63  # the actor's idle state
STRIKE, DOOR_CLOSES, SWITCH_PRESSED = 9, 5, 22  # Actor.performAction actions
SPAWN, TIMER, TOUCH, SEES, TAKEN_DOWN = 1, 2, 6, 16, 32  # Actor.runSensors events
HIT_BY_BATARANG, HIT_BY_HAND = (36, 39), (37, 38)


def word(next_state, mode, action=-1):
    return next_state << 10 | mode << 6 | (action + 1)


def machine(count, transitions):
    """count states; each stays on event 0 and takes the transitions given for it."""
    states = []
    for state in range(count):
        given = transitions.get(state, [])
        stay = [] if state == 0 else [(0, word(state, STAY))]
        states.append(stay + given)
    return states


def slot(number, sequences, states=None):
    data = s8(1) + s8(number)
    if states is not None:
        data += s16(len(states))
        for transitions in states:
            data += s8(len(transitions))
            for (event, value) in sorted(transitions):
                data += s8(event) + struct.pack(">H", value)
    return data + s16(len(sequences)) + b"".join(s16(sprite) + u8(wait) for (sprite, wait) in sequences)


HIT = [(event, word(8, GO)) for event in HIT_BY_BATARANG + HIT_BY_HAND]
# the guards' state machine: 0 spawn, 1 idle, 2 down, 8 hurt, 26 strike
GUARD_STATES = machine(27, {
    0: [(SPAWN, word(DEFAULT, GO))],
    1: [(SEES, word(1, ATTACK)), (TAKEN_DOWN, word(2, GO))] + HIT,
    8: [(TIMER, word(1, BACK))],
    26: [(TIMER, word(1, GO, STRIKE))] + HIT,
})


def guard_sprites(standing, strike, hurt, down):
    sprites = [(standing, 0)] * len(GUARD_STATES)
    sprites[0] = (-1, 0)
    sprites[2] = (down, 0)
    sprites[8] = (hurt, 4)
    sprites[26] = (strike, 8)
    return sprites


# pickups and switches: 3 batarangs, 4 charges, 5 health, 6 collected, 7 switch, 8 pressed
PICKUP_STATES = machine(9, {
    0: [(SPAWN, word(DEFAULT, GO))],
    3: [(TOUCH, word(6, COLLECT))], 4: [(TOUCH, word(6, COLLECT))], 5: [(TOUCH, word(6, COLLECT))],
    7: [(TOUCH, word(8, GO, SWITCH_PRESSED))],
})
PICKUP_SPRITES = [(-1, 0), (-1, 0), (-1, 0), (10, 0), (11, 0), (12, 0), (-1, 0), (13, 0), (14, 0)]
DOOR_STATES = machine(2, {0: [(SPAWN, word(DEFAULT, GO, DOOR_CLOSES))]})
DOOR_SPRITES = [(-1, 0), (15, 0)]


def make_behaviour(sections):
    guards = (slot(1, guard_sprites(1, 2, 3, 4), GUARD_STATES) + slot(0, guard_sprites(1, 2, 3, 4))
              + slot(8, guard_sprites(5, 6, 7, 8)))
    door = slot(5, DOOR_SPRITES, DOOR_STATES)
    sections[7] = guards
    sections[13] = slot(4, PICKUP_SPRITES, PICKUP_STATES)
    sections[14] = door
    sections[15] = door
    transitions = sum(len(t) for t in GUARD_STATES + PICKUP_STATES + DOOR_STATES)
    sequences = 3 * len(GUARD_STATES) + len(PICKUP_SPRITES) + len(DOOR_SPRITES)
    # the guards keep 5 mask bytes a state, the other slots one
    sections[22] = (s16(transitions) + s16(sequences) + u8(len(GUARD_STATES))
                    + s16(len(PICKUP_STATES) + len(DOOR_STATES)))


# ---- sounds: a silent MIDI file, one beat long
SILENCE = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x60\xff\x2f\x00"


def make_sections(sections):
    header = 1 + 4 * (SECTIONS + 1)
    offsets = [header]
    for body in sections:
        offsets.append(offsets[-1] + len(body))
    return u8(SECTIONS + 1) + b"".join(s32(o) for o in offsets) + b"".join(sections)


def main():
    sections = [b""] * SECTIONS
    sections[0] = make_sprite_table()
    sections[1:5] = make_levels()
    make_behaviour(sections)
    write("m", make_sections(sections))
    write("txt", make_text())
    write("b.png", plain(120, 40, 0x203040))
    write("i10.png", plain(100, 40, 0x302010))
    write("i11.png", plain(176, 24, 0x202030))
    write("i14.png", plain(140, 60, 0x303030))
    write("i6.png", plain(128, 20, 0x505050))
    write("i7.png", make_sheet())
    for tileset in (4, 12):
        write("i%d.png" % tileset, png(20, 10, [(0, 0, 10, 10, 0x101018), (10, 0, 10, 10, 0x707080)]))
    for sound in (0, 1, 2, 3, 4, 7, 8, 9, 10):
        write("s%d.ott" % sound, SILENCE)


if __name__ == "__main__":
    main()
