#!/usr/bin/env python3
"""Writes the data resources of Game and LevelScreen into src/main/resources:

tab  (read by Game.loadScriptData): one skipped byte, then 12 tables, little-endian. A count is
     int16; every value is int32, also in the "short" tables. Arrays are count + values; matrices
     are a row count, then each row as an array.
<level>.dat, <level>_object_data.dat  (read by LevelScreen.loadLevel), see LEVELS below.

The map is 12 x 12 tiles of 85 px (1020 px square) in 3 x 3 areas of 4 x 4 tiles. Areas are
numbered like the area map, 0..8 row by row; they open in stages: before any goal only the corner
x < 150, y > 801 of area 6 (bottom left) is in view, then area 6, then 3, then 4 and 7, then all.
"""
import math
import os
import struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# 1 sineTable: the sine behind Game.sin(a), a = 0..1024 for 0..90 degrees; sin(a) = sineTable[a],
# scaled so that sin(1024) = 1024.
SINE = [round(1024 * math.sin(a * math.pi / 2048)) for a in range(1025)]

# 2 tileMap: the 12 x 12 tiles, drawn with sprite 128 + value (0 grass, 1 road). Roads run along
# the area borders (rows 4 and 8, columns 3 and 7); no building stands on one.
TILES = [[1 if row in (4, 8) or col in (3, 7) else 0 for col in range(12)] for row in range(12)]

# 3 tierRequirements: one row per tier 0..4 (buildingTable column 2 = tier = column 3 - 7):
# least primary stat, secondary stat, tertiary stat (0..1000), band members above the tier needed.
COSTS = [
    [0, 0, 0, 0],
    [150, 100, 100, 1],
    [300, 200, 200, 1],
    [500, 400, 350, 2],
    [700, 600, 500, 3],
]

# 4 venuePrices: the price of a venue's service by tier 0..4.
TIER_PRICES = [100, 300, 800, 2000, 5000]

# 5 shopStock: the guitars (0..19) each shop sells, one row per shop (buildingTable column 3).
SHOPS = [
    [0, 1, 2, 3, 4, 5, 6],
    [7, 14, 15, 9, 12, 16],
    [8, 17, 13, 10, 18, 11, 19],
]

# 6, 11, 12 buildingTable (type, name text id, cost row, value) with objectX (x) and objectY (y).
# type = Game.buildingTypes row; x, y = top-left corner of its buildingTypes width x height box.
# value (column 3): price for houses (types 1, 5, 6), room price per band member for hotels
# (type 3), shop row for shops (0, 14), tier + 7 for venues (2, 7..10: tier 0..4), studios (13),
# labels (12) and the lock buildings (15, 11: value - 4 digits); unused (0) for home and banks (4).
# Cost row = tier for venues, studios, labels and lock buildings, else -1. Name ids are 600 + row.
BUILDINGS = [
    # type value   x    y    area  name
    (1,      0,   10, 850),  # 6   Home (never sold)
    (0,      0,   80, 850),  # 6   Music Shop
    (4,      0,   30, 925),  # 6   Town Bank
    (2,      7,  160, 775),  # 6   Basement Bar        venue, tier 0
    (13,     7,  155, 835),  # 6   Garage Studio
    (1,   5000,  160, 945),  # 6   Corner House
    (3,    100,  210, 935),  # 6   Station Hotel
    (7,      8,   20, 440),  # 3   Riverside Club      venue, tier 1
    (12,     7,  130, 440),  # 3   Indie Records
    (15,     7,   10, 560),  # 3   Radio Station       3 digits
    (6,  15000,  150, 600),  # 3   Park House
    (8,      9,  360, 440),  # 4   Music Hall          venue, tier 2
    (14,     1,  470, 440),  # 4   Guitar Store
    (5,  40000,  360, 560),  # 4   Hill House
    (3,    150,  500, 560),  # 4   Park Hotel
    (11,     8,  360, 790),  # 7   TV Studio           4 digits
    (13,     8,  470, 790),  # 7   Harbour Studio
    (6,  20000,  400, 940),  # 7   Lake House
    (9,     10,   30,  60),  # 0   North Concert Hall  venue, tier 3
    (5,  60000,  140, 200),  # 0   Villa
    (10,    11,  360,  60),  # 1   City Arena          venue, tier 4
    (0,      2,  500, 220),  # 1   Vintage Guitars
    (11,    10,  700,  50),  # 2   TV Tower            6 digits
    (13,     9,  850, 200),  # 2   Sound Lab
    (1,   8000,  880,  60),  # 2   Cottage
    (4,      0,  720, 460),  # 5   City Bank
    (12,     8,  860, 450),  # 5   Major Records
    (3,    200,  740, 580),  # 5   Grand Hotel
    (15,     9,  700, 800),  # 8   Bay Radio           5 digits
    (9,     10,  860, 820),  # 8   South Concert Hall  venue, tier 3
    (6,  25000,  760, 930),  # 8   River House
]
NAME_BASE = 600
TIERED = (2, 7, 8, 9, 10, 11, 12, 13, 15)

# 7 modelSprites: the guitar model (sprite 45..48) of guitars 0..19.
MODELS = [45 + g % 4 for g in range(20)]

# 8 guitarTints: the tint (R, G, B) of guitars 0..19.
COLOURS = [
    (200, 40, 40), (40, 90, 200), (30, 30, 30), (240, 240, 240), (230, 200, 40),
    (40, 160, 60), (150, 60, 180), (240, 130, 30), (120, 70, 30), (250, 120, 170),
    (60, 200, 210), (180, 180, 190), (90, 20, 20), (20, 40, 100), (210, 170, 90),
    (20, 90, 50), (255, 220, 0), (100, 0, 150), (255, 60, 0), (212, 175, 55),
]

# 9 tuning: [12] mini-game round length in s, [13] marker cost in hundredths
# (times the upgrade level), points x 10 per first hit: [14] kind 3, [15] kinds 2 and 4,
# [16] kinds 1 and 5, [17] kind 0. Entries 0..11 are unused.
TUNING = [0] * 12 + [30, 50, 150, 100, 50, 250]

# 10 extraColors: unused, empty.
EXTRA = []


def array(values):
    return struct.pack('<h', len(values)) + b''.join(struct.pack('<i', v) for v in values)


def matrix(rows):
    return struct.pack('<h', len(rows)) + b''.join(array(r) for r in rows)


def write(name, data):
    with open(os.path.join(RES, name), 'wb') as f:
        f.write(data)


buildings = [[t, NAME_BASE + i, v - 7 if t in TIERED else -1, v] for i, (t, v, x, y) in enumerate(BUILDINGS)]
write('tab', b'\0' + array(SINE) + matrix(TILES) + matrix(COSTS) + array(TIER_PRICES) + matrix(SHOPS)
      + matrix(buildings) + array(MODELS) + array([c for rgb in COLOURS for c in rgb]) + array(TUNING)
      + array(EXTRA) + array([b[2] for b in BUILDINGS]) + array([b[3] for b in BUILDINGS]))

# Mini-game levels. <name>.dat: 2 bytes (6 columns, 7 rows), then the 6 x 7 grid of 32 px tiles
# column by column; a tile is a frame of sprite 106 (0 grass, 1 path, 2 paving, 3 stage boards).
# <name>_object_data.dat: a count (<= 16), then (x, y, kind) bytes in grid pixels (192 x 224).
# Kinds: 1 player; 2..5 spawner of object kind 0..3 (<= 4, on the border: y < 16 top, y > 208
# bottom, x < 16 left, x > 192 right); 6, 8, 9 decoration (sprite 107 frame 0, 2, 3);
# 10..15 obstacle (sprite 108 frame 1..6, <= 6).
# leaf3 is level 0, leaf2 level 2, leaf4 level 3 (which ignores kind 2), leaf1 levels 1, 4, 5
# (4 ignores kind 5, 5 ignores kind 2); busk1 is only the backdrop of the busking stage.
PLAYER, DECO_A, DECO_B, DECO_C = 1, 6, 8, 9
TOP, LEFT, RIGHT, BOTTOM = (96, 4), (4, 112), (250, 112), (96, 220)
LEVELS = {
    'leaf1': (['000000',
               '011110',
               '010010',
               '010010',
               '010010',
               '011110',
               '000000'],
              [(96, 112, PLAYER), TOP + (2,), LEFT + (3,), RIGHT + (4,), BOTTOM + (5,),
               (24, 40, DECO_A), (168, 40, DECO_B), (24, 200, DECO_C), (56, 168, 10), (136, 168, 11)]),
    'leaf2': (['000000',
               '000000',
               '111111',
               '000000',
               '000000',
               '111111',
               '000000'],
              [(48, 112, PLAYER), (144, 4, 2), (250, 60, 3), (250, 170, 4), (144, 220, 5),
               (24, 40, DECO_A), (24, 200, DECO_B), (120, 100, 12)]),
    'leaf3': (['001000',
               '001000',
               '001000',
               '001111',
               '001000',
               '001000',
               '001000'],
              [(40, 160, PLAYER), (120, 4, 2), (250, 100, 3), (120, 220, 4), (250, 190, 5),
               (24, 40, DECO_C), (168, 200, DECO_A), (150, 140, 13), (150, 60, 14)]),
    'leaf4': (['222222',
               '200002',
               '200002',
               '200002',
               '200002',
               '200002',
               '222222'],
              [(96, 112, PLAYER), TOP + (3,), LEFT + (4,), RIGHT + (5,),
               (40, 48, DECO_A), (152, 48, DECO_A), (60, 180, 15), (132, 180, 10)]),
    'busk1': (['222222',
               '222222',
               '222222',
               '222222',
               '333333',
               '333333',
               '222222'],
              [(96, 112, PLAYER), (24, 120, DECO_B), (168, 120, DECO_C)]),
}

for name, (grid, objects) in LEVELS.items():
    write(name + '.dat', bytes([6, 7] + [int(grid[row][col]) for col in range(6) for row in range(7)]))
    write(name + '_object_data.dat', bytes([len(objects)] + [b for o in objects for b in o]))
