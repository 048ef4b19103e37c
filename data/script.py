#!/usr/bin/env python3
"""Writes src/main/resources/script.bin, the tutorial script of a career.

Format read by Game.loadScriptData (big-endian int16): n, n entries of Game's scriptIndex table
(none here), the number of rows, then each row as its length and its values.
GameState.loadScript takes one row: steps of 4 values
    trigger      registerVisit id (17 map, 1 home, 4 venue, 10 studio, 16 bank, ...)
                 or 100 + registerAction id (106: a label quest step)
    notice type  4 = the yes/no tips question ("No" ends the tips), 0 = plain text
    text id      the notice text (GameCanvas.getText)
    target kind  buildingTypes kind the target arrow then points at (a multiple of 16 = the whole
                 group), -1 = no target
A step runs when its trigger comes while it is the next step.
"""
import os
import struct

MAP, HOME, VENUE, STUDIO, BANK = 17, 1, 4, 10, 16
QUEST_STEP = 100 + 6
PLAIN, QUESTION = 0, 4
NONE, PROPERTY, VENUES, STUDIO_KIND, LABEL = -1, 18, 48, 81, 82

CAREER = [
    (MAP, QUESTION, 900, NONE),          # Welcome. Would you like tips along the way?
    (MAP, PLAIN, 901, PROPERTY),         # The arrow shows your home: rehearse there.
    (HOME, PLAIN, 902, VENUES),          # Play gigs at venues to earn money.
    (VENUE, PLAIN, 903, STUDIO_KIND),    # Record a demo at the studio.
    (STUDIO, PLAIN, 904, LABEL),         # Take your demo to a record label.
    (QUEST_STEP, PLAIN, 905, NONE),      # The label answers after a night's sleep.
    (BANK, PLAIN, 906, NONE),            # The bank adds 10% to your debt every 4 nights.
]

rows = [[value for step in CAREER for value in step]]

data = struct.pack('>h', 0) + struct.pack('>h', len(rows))
for row in rows:
    data += struct.pack('>h', len(row)) + struct.pack('>%dh' % len(row), *row)

path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'script.bin')
with open(path, 'wb') as f:
    f.write(data)
