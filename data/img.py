#!/usr/bin/env python3
"""Writes src/main/resources/img.dat, the sprite archive read by Sprite.openArchive.

The art is missing: an entry holds only the frames' sizes (see the comment at the top of
Sprite.java). Archive, big-endian: u16 entry count, then per entry u16 id, u16 blob length, blob.
Blob: u8 frame count, then per frame s16 width, s16 height, s16 left, s16 top (left/top place
the frame's top-left corner relative to the draw point). Sizes follow the callers.
"""
import os
import struct


def f(n, w, h, left=0, top=0):
    return [(w, h, left, top)] * n


def sizes(*wh):
    return [(w, h, 0, 0) for w, h in wh]


# Game.buildingTypes[t][0..1]: building t is drawn as frame t of sheet 130.
BUILDINGS = sizes((51, 38), (43, 34), (54, 46), (40, 68), (81, 70), (77, 65), (55, 49), (73, 53),
                  (72, 48), (88, 80), (114, 95), (85, 110), (92, 122), (89, 85), (62, 52), (97, 86))

SPRITES = {
    45: f(20, 24, 70, -12, -36), 46: f(20, 24, 70, -12, -36),       # guitar models, 20 turns,
    47: f(20, 24, 70, -12, -36), 48: f(20, 24, 70, -12, -36),       # centred on the draw point
    57: f(5, 16, 16), 59: f(10, 48, 48), 73: f(3, 16, 16),          # sparks, flash, icons
    89: f(1, 64, 100), 90: f(1, 100, 80), 91: f(1, 50, 20), 92: f(1, 80, 40),  # lock panels
    93: f(1, 24, 20), 94: f(1, 24, 20), 95: f(1, 24, 20), 96: f(1, 24, 20),    # eye states
    97: f(1, 20, 24), 98: f(1, 20, 24), 99: f(1, 20, 24), 100: f(1, 20, 24),   # dial digits
    101: f(1, 20, 24), 102: f(1, 20, 24), 103: f(1, 20, 24),
    104: f(2, 16, 16), 105: f(2, 14, 6),                            # strike ticks, cursor
    106: f(16, 32, 32),                                             # level tiles
    107: f(4, 32, 32) + f(1, 48, 64),                               # level decorations
    108: f(1, 12, 32) + f(6, 16, 16),                               # marker pin, pickups
    109: f(15, 24, 32, -12, -32), 110: f(15, 24, 36, -12, -36),     # level objects, feet at
    111: f(12, 24, 36, -12, -36), 112: f(15, 24, 36, -12, -36),     # the draw point
    113: f(12, 24, 36, -12, -36), 114: f(15, 20, 28, -10, -28),
    115: f(7, 48, 48, -24, -24), 117: f(7, 48, 48, -24, -24),       # ring, centred
    116: f(20, 32, 32, -16, -16), 118: f(20, 32, 32, -16, -16),     # wheel, centred
    119: f(1, 12, 14), 120: f(4, 16, 16),
    121: f(1, 18, 146), 122: f(1, 24, 146), 123: f(1, 6, 146), 124: f(1, 12, 12),  # gauges
    125: f(1, 160, 60),                                             # title logo
    126: f(2, 16, 16) + f(1, 15, 15) + f(6, 16, 16)                 # icons; 2 star/pip,
         + sizes((7, 12), (12, 7), (12, 7), (7, 12)) + f(1, 16, 16)  # 9-12 arrows,
         + sizes((30, 14), (16, 16), (14, 18)) + f(5, 16, 16),      # 14 badge, 16 letter tile
    127: f(1, 85, 85), 128: f(1, 85, 85), 129: f(1, 85, 85),        # map tiles
    130: BUILDINGS,
    131: f(5, 10, 10), 132: f(5, 24, 24), 133: f(5, 24, 24),
    134: sizes((48, 56), (80, 47), (8, 47), (24, 47)),              # clock housing, name bar
    135: f(1, 34, 34),
    136: f(1, 10, 10) + f(1, 10, 10, -10, -10),                     # top-left, bottom-right corner
    137: f(1, 32, 20), 138: f(4, 32, 32), 139: f(1, 100, 160), 140: f(3, 16, 16),
    141: f(1, 40, 13),                                              # footer tile
    142: sizes((48, 48), (12, 40), (24, 24), (16, 24), (24, 24), (24, 40), (16, 24), (48, 24)),
    143: f(4, 20, 36), 144: f(1, 40, 40), 145: f(1, 17, 17), 147: f(1, 128, 28),
    158: f(1, 10, 12), 159: f(1, 10, 12), 160: f(1, 30, 30), 161: f(1, 20, 20),
}


# Frames filled with a colour: the town's ground and road tiles, the side panel of the building
# menus and the background tile of the record pages, which text and other sprites are drawn on.
FILLS = {127: 0x2e5a2e, 128: 0x2e5a2e, 129: 0x5a5a5a, 139: 0x202848, 142: 0xd8d0b0}


def blob(sid, frames):
    fill = struct.pack('>i', FILLS[sid]) if sid in FILLS else b''
    return struct.pack('>B', len(frames)) + b''.join(struct.pack('>4h', *fr) for fr in frames) + fill


out = struct.pack('>H', len(SPRITES))
for sid in sorted(SPRITES):
    b = blob(sid, SPRITES[sid])
    out += struct.pack('>HH', sid, len(b)) + b
path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'img.dat')
with open(path, 'wb') as fh:
    fh.write(out)
