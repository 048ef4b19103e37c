#!/usr/bin/env python3
"""Writes the language text files read by GameCanvas.getText(id).

One UTF-8 file per language in src/main/resources, one line per id (line 0 = id 0), LF line ends.
Ids 0..856 are game texts, 860 + k is the label of soft key k (k = 0..26), 900..953 the career's
notices, goals, ratings, ranks and band members, so the files run to 953.
An id gets a short plain label only where the code shows what it means; every other id holds a
placeholder naming it, "[text N]". A '|' in a text forces a line break when it is wrapped.
Texts that the code joins with numbers keep their leading/trailing spaces.

Run: python3 data/texts.py   (from /work/main or anywhere)
"""
import os

LAST_ID = 953
SOFT_KEY_BASE = 860

# id -> (English, German)
LABELS = {
    # Building names (buildingTable column 1, written by data/tables.py)
    600: ("Home", "Zuhause"), 601: ("Music Shop", "Musikladen"), 602: ("Town Bank", "Stadtbank"),
    603: ("Basement Bar", "Kellerbar"), 604: ("Garage Studio", "Garagenstudio"), 605: ("Corner House", "Eckhaus"),
    606: ("Station Hotel", "Bahnhofshotel"), 607: ("Riverside Club", "Flussclub"), 608: ("Indie Records", "Kleines Label"),
    609: ("Radio Station", "Radiosender"), 610: ("Park House", "Parkhaus"), 611: ("Music Hall", "Musikhalle"),
    612: ("Guitar Store", "Gitarrenladen"), 613: ("Hill House", "Haus am Hügel"), 614: ("Park Hotel", "Parkhotel"),
    615: ("TV Studio", "Fernsehstudio"), 616: ("Harbour Studio", "Hafenstudio"), 617: ("Lake House", "Haus am See"),
    618: ("North Concert Hall", "Konzerthalle Nord"), 619: ("Villa", "Villa"), 620: ("City Arena", "Stadtarena"),
    621: ("Vintage Guitars", "Alte Gitarren"), 622: ("TV Tower", "Fernsehturm"), 623: ("Sound Lab", "Tonlabor"),
    624: ("Cottage", "Landhaus"), 625: ("City Bank", "City-Bank"), 626: ("Major Records", "Großes Label"),
    627: ("Grand Hotel", "Grandhotel"), 628: ("Bay Radio", "Radio Bucht"), 629: ("South Concert Hall", "Konzerthalle Süd"),
    630: ("River House", "Haus am Fluss"),

    # Career notices, goals and ratings (GameState and data/script.py)
    900: ("Welcome to town! Would you like tips along the way?", "Willkommen in der Stadt! Möchtest du Tipps unterwegs?"),
    901: ("Tip: the arrow shows your home. Rehearse there.", "Tipp: Der Pfeil zeigt dein Zuhause. Probe dort."),
    902: ("Tip: play gigs at venues to earn money.", "Tipp: Spiel Auftritte in Clubs, um Geld zu verdienen."),
    903: ("Tip: record a demo at the studio.", "Tipp: Nimm im Studio ein Demo auf."),
    904: ("Tip: take your demo to a record label.", "Tipp: Bring dein Demo zu einem Label."),
    905: ("Tip: the label answers after a night's sleep.", "Tipp: Das Label antwortet nach einer Nacht."),
    906: ("Tip: the bank adds 10% to your debt every 4 nights.", "Tipp: Die Bank schlägt alle 4 Nächte 10% auf deine Schulden."),
    910: ("Goal reached: ", "Ziel erreicht: "),
    911: ("A new band member joins: ", "Ein neues Bandmitglied: "),
    912: ("A new part of town is open!", "Ein neuer Stadtteil ist offen!"),
    920: ("Buy a guitar", "Kauf eine Gitarre"), 921: ("Rehearse", "Proben"), 922: ("Record a demo", "Demo aufnehmen"),
    923: ("Get a contract", "Vertrag bekommen"), 924: ("Release a record", "Platte veröffentlichen"),
    925: ("Pay off the debt", "Schulden tilgen"), 926: ("Own a house", "Haus besitzen"), 927: ("Get rich", "Reich werden"),
    928: ("Top rank", "Höchster Rang"), 929: ("Top form", "Bestform"),
    930: ("in a shop", "im Laden"), 931: ("a band member at level 2", "ein Mitglied auf Stufe 2"),
    932: ("at a studio", "im Studio"), 933: ("with a record label", "bei einem Label"),
    934: ("from a contract", "aus einem Vertrag"), 935: ("at the bank", "bei der Bank"),
    936: ("buy any house", "kauf ein Haus"), 937: ("have $100,000", "besitze 100.000 $"),
    938: ("reach rank 5", "erreiche Rang 5"), 939: ("all stats at 1000", "alle Werte auf 1000"),
    940: ("poor", "schwach"), 941: ("fair", "mäßig"), 942: ("good", "gut"), 943: ("great", "sehr gut"), 944: ("superb", "super"),
    945: ("Newcomer", "Neuling"), 946: ("Local act", "Lokale Band"), 947: ("Known band", "Bekannte Band"),
    948: ("Star band", "Starband"), 949: ("Legend", "Legende"),
    950: ("Sam", "Sam"), 951: ("Rita", "Rita"), 952: ("Max", "Max"), 953: ("Lou", "Lou"),

    # Loading, start-up, general
    10: ("Loading", "Wird geladen"),                       # title of the loading screen, state 155
    12: ("Press any key.", "Beliebige Taste drücken."),    # error screen 201, any key -> 202
    18: ("Yes", "Ja"),                                     # confirm item of every yes/no dialog
    19: ("No", "Nein"),                                    # cancel item, leads back
    449: ("Turn sound on?", "Ton einschalten?"),           # state 4: left key sound on, right off

    # Main menu (state 100) and what its entries lead to
    42: ("Continue", "Weiterspielen"),                     # -> 143, resume the saved game
    43: ("New game", "Neues Spiel"),                       # -> 140; title of the 140 prompt
    62: ("Start a new game? The current game will be lost.",
         "Neues Spiel starten? Das laufende Spiel geht verloren."),
    45: ("Options", "Optionen"),                           # -> 101
    46: ("Help", "Hilfe"),                                 # -> 104
    47: ("About", "Info"),                                 # -> 30 (name, version, texts 4-6)
    50: ("Exit", "Beenden"),                               # -> 90
    124: ("Exit the game?", "Spiel beenden?"),             # state 90 yes/no
    88: ("Demo version", "Demoversion"),                   # under the logo in demo mode; help -> 160
    92: ("The demo ends at your second goal.", "Die Demo endet beim zweiten Ziel."),  # help 160; 1001 -> 80
    # Demo end 80 (from 90 or at level 2, then 91 exits) and the link screen 81 (left key 16 opens it)
    126: ("Thank you for playing!", "Danke fürs Spielen!"),                     # 80 and 81
    127: ("The full game has all ten goals and the whole town.",
          "Das ganze Spiel hat alle zehn Ziele und die ganze Stadt."),          # with the link
    128: ("Select Buy to get it.", "Wähle Kaufen, um es zu holen."),            # soft key 16 -> 71
    129: ("The demo has ended.", "Die Demo ist zu Ende."),                      # 80 without the link
    90: ("Opens the web page; the game closes.", "Öffnet die Webseite; das Spiel wird beendet."),  # help 179 under the link entry (-> 70)
    91: ("Shows how to get the full game.", "Zeigt, wie du das ganze Spiel bekommst."),          # help 179 under the upsell entry (-> 81)
    125: ("Open the link? The game will close.",
          "Link öffnen? Das Spiel wird beendet."),         # state 70, yes -> 71 opens link and exits

    # Options (state 101)
    52: ("Sound", "Ton"),                                  # setting 1, only with sound support
    53: ("Vibration", "Vibration"),                        # setting 2
    55: ("Off", "Aus"),                                    # 55 + setting value
    56: ("On", "An"),
    54: ("Reset game", "Spiel zurücksetzen"),              # -> 152 -> 153 gameState.reset()
    430: ("Reset the game? All progress will be lost.",
          "Spiel zurücksetzen? Der ganze Fortschritt geht verloren."),
    431: ("The game has been reset.", "Das Spiel wurde zurückgesetzt."),

    # Pause menus 102 (during an activity) and 103 (in town)
    66: ("Game menu", "Spielmenü"),                        # title of 102; help entry -> 107
    279: ("Menu", "Menü"),                                 # title of 103
    58: ("Resume", "Weiter"),                              # -> 145
    57: ("Main menu", "Hauptmenü"),                        # 103 -> 150 -> 151 -> main menu
    59: ("Main menu", "Hauptmenü"),                        # 102 -> 150 -> 151 -> main menu
    60: ("Return to the main menu?", "Zum Hauptmenü zurückkehren?"),
    61: ("Stop this activity and return to the main menu?",
         "Diese Aktivität abbrechen und zum Hauptmenü zurückkehren?"),
    446: ("Game paused.", "Spiel pausiert."),              # state 156 after pushState, OK -> 145

    # Screens of the town menu 103 (same ids in help 107)
    67: ("Status", "Status"),                              # -> 520: stat ratings, money
    68: ("Summary", "Übersicht"),                          # -> 521 paintSummary: level, target
    69: ("Guitar", "Gitarre"),                             # -> 527
    36: ("Guitar", "Gitarre"),                             # title of 527, the equipped guitar
    70: ("News", "Neuigkeiten"),                           # -> 522 headline + summary
    71: ("Band", "Band"),                                  # -> 523 band rows; title of 523 and 529
    72: ("Goals", "Ziele"),                                # -> 524 checklist of 10 goals
    819: ("Competition", "Wettbewerb"),                    # -> 528 online competition
    845: ("Results", "Ergebnisse"),                        # -> 530 three times and a total
    # Their help pages (107 -> 163..169 = texts 95..101, 208 -> 851, 209 -> 852)
    95: ("Ratings and money.", "Werte und Geld."),
    96: ("Your level, target and contract.", "Deine Stufe, dein Ziel, dein Vertrag."),
    97: ("Your guitar; More picks another.", "Deine Gitarre; Mehr wählt eine andere."),  # 527 left key 7 -> 525
    98: ("The last goal you reached.", "Das zuletzt erreichte Ziel."),
    99: ("Your band members and their records.", "Deine Bandmitglieder und ihre Platten."),
    100: ("Your ten goals and which are done.", "Deine zehn Ziele und welche erreicht sind."),
    851: ("Win the points the competition asks.", "Hol die Punkte, die der Wettbewerb verlangt."),
    852: ("All you gained, and your fans.", "Alles Gewonnene und deine Fans."),

    # Stats
    447: ("Stats", "Werte"),                               # heading of the stats panel (1085)
    280: ("Vitality: ", "Vitalität: "),                    # getVitality()
    281: ("Morale: ", "Moral: "),                          # getMorale()
    282: ("Skill: ", "Können: "),                          # getSkill()
    304: ("Money: ", "Geld: "),                            # + formatNumber(coins)
    283: ("Debt: ", "Schulden: "),                         # 520 + formatNumber(debt); stats panel label
    284: ("Records: ", "Platten: "),                       # 520 + records released
    185: ("Total", "Gesamt"),                              # 530: text + ": " + total
    277: ("M", "Mio"),                                     # millions suffix, formatNumber
    278: ("k", "Tsd"),                                     # thousands suffix, formatNumber
    417: ("*: Stats", "*: Werte"),                         # town key hint: * -> 1085
    418: ("#: Map", "#: Karte"),                           # town key hint: # -> 1003
    414: ("Map", "Karte"),                                 # title above the area map

    # Summary 521, news 522, slots 523/529
    285: ("Level ", "Stufe "),                             # + level
    286: (" points", " Punkte"),                           # score + text
    287: (" (rank)", " (Rang)"),                           # rank name + text, with a contract
    312: ("Keep going!", "Weiter so!"),                    # 312 + level % 7, under "Level N"
    313: ("Nice work!", "Gute Arbeit!"),
    314: ("On your way!", "Auf gutem Weg!"),
    315: ("Sounding good!", "Klingt gut!"),
    316: ("Well played!", "Gut gespielt!"),
    317: ("Going strong!", "Stark unterwegs!"),
    318: ("Great work!", "Tolle Arbeit!"),
    422: ("Target (visited): ", "Ziel (besucht): "),      # + building name, once targetState is 1
    288: ("No target at the moment.", "Zurzeit kein Ziel."),
    421: ("Target: ", "Ziel: "),                           # + building name
    289: ("No news.", "Keine Neuigkeiten."),
    290: ("Empty", "Leer"),                                # empty slot row
    413: ("Choose ", "Wähle "),                            # + number of rows to pick (startStage)
    840: ("Level ", "Stufe "),                             # "(" + text + level + ")", online entry
    841: ("Built-in", "Standard"),                         # "(" + text + ")", built-in entry
    839: ("Left/right: choose. 5: confirm.", "Links/Rechts: wählen. 5: bestätigen."),  # body of 529

    # Building actions (state 1002) and their dialogs
    207: ("Buy", "Kaufen"),                                # -> 1019, not owned
    208: ("Sell", "Verkaufen"),                            # -> 1019, owned
    209: ("Shop", "Laden"),                                # -> 515, buy and sell items
    210: ("Requirements", "Voraussetzungen"),              # -> 1026 requirement check
    212: ("Requirements", "Voraussetzungen"),              # -> 1026 requirement check
    216: ("Pay debt", "Schulden zahlen"),                  # -> 1031
    161: ("Rehearse", "Proben"),                           # house you own -> 1010 -> 510 (PlayScreen 7); help item 181
    112: ("Raises your skill.", "Steigert dein Können."),  # its help page
    211: ("Play a gig", "Auftritt spielen"),               # venue -> 1071 -> 513 (PlayScreen 5)
    213: ("Go on air", "Auf Sendung gehen"),               # group 64 -> 1037 -> 514 lock, then 513
    214: ("Recording", "Aufnahme"),                        # studio -> 1047; caption of results 3, 4
    215: ("Release a record", "Platte veröffentlichen"),   # the contract label -> 1041
    217: ("Street game", "Straßenspiel"),                  # -> 1011 -> 511 (LevelScreen)
    218: ("Busk", "Straßenmusik"),                         # -> 1014 -> 513 (PlayScreen 1)
    220: ("Play the street game? Each throw costs money, and the longer you stay, the likelier you are caught and fined.",
          "Straßenspiel spielen? Jeder Wurf kostet Geld, und je länger du bleibst, desto eher wirst du erwischt und bestraft."),
    227: ("What do you want to record?", "Was möchtest du aufnehmen?"),  # 1047
    228: ("Demo", "Demo"),                                 # -> 1050, 1000 per tier step
    229: ("Master", "Master"),                             # -> 1049, 2000 per tier step, with a contract
    # Record label (1041 .. 1056)
    234: ("The label turned your demo down. Your skill is far too low.",
          "Das Label hat dein Demo abgelehnt. Dein Können reicht bei Weitem nicht."),  # questResult -1
    235: ("The label turned your demo down. Your skill is nearly enough.",
          "Das Label hat dein Demo abgelehnt. Dein Können reicht fast."),  # questResult -2
    236: ("You are already dealing with another label.", "Du verhandelst schon mit einem anderen Label."),
    237: ("The label has not answered yet. Come back tomorrow.",
          "Das Label hat noch nicht geantwortet. Komm morgen wieder."),
    238: ("The label likes your demo: ", "Dem Label gefällt dein Demo: "),  # + questResult + 239/240, yes/no
    239: (" stars. Sign a contract?", " Sterne. Vertrag unterschreiben?"),
    240: (" star. Sign a contract?", " Stern. Vertrag unterschreiben?"),
    241: ("You have no master. Record one at a studio.", "Du hast kein Master. Nimm eines im Studio auf."),
    242: ("Choose a demo to send to the label.", "Wähle ein Demo für das Label."),  # OK -> 1042 pick a row
    243: ("You have no demo. Record one at a studio.", "Du hast kein Demo. Nimm eines im Studio auf."),
    244: ("This demo is not good enough for this label.", "Dieses Demo ist für dieses Label nicht gut genug."),
    245: ("The label has your demo. It answers after a night's sleep.",
          "Das Label hat dein Demo. Es antwortet nach einer Nacht."),
    246: ("You have signed a record deal!", "Du hast einen Plattenvertrag unterschrieben!"),  # 1055 -> 1087 kind 2
    247: ("Choose a master to release.", "Wähle ein Master zum Veröffentlichen."),  # OK -> 1045 pick a row
    275: ("Record deal!", "Plattenvertrag!"),              # 1087 kind 2, shown letter by letter
    219: ("Not enough money.", "Nicht genug Geld."),
    221: ("Sell for ", "Für "),                            # + half price + 222
    222: ("?", " verkaufen?"),
    223: ("Buy for ", "Für "),                             # + price + 224
    224: ("?", " kaufen?"),
    225: ("The price is ", "Der Preis beträgt "),          # + price + 226
    226: (". You do not have enough money.", ". Du hast nicht genug Geld."),
    230: ("This costs ", "Das kostet "),                   # + cost + 231, yes/no
    231: (". Go ahead?", ". Fortfahren?"),
    232: ("This costs ", "Das kostet "),                   # + cost + 233, yes/no
    233: (". Go ahead?", ". Fortfahren?"),
    248: ("You still need:", "Dir fehlen noch:"),          # + "\n" lines below
    249: (" Vitality", " Vitalität"),                      # shortfall + text, primary stat
    250: (" Morale", " Moral"),                            # tertiary stat
    251: (" Skill", " Können"),                            # secondary stat
    257: ("|Money needed: ", "|Benötigtes Geld: "),        # + cost, appended without newline
    252: ("You need ", "Du brauchst noch "),               # + remaining
    253: (" more at level ", " mehr auf Stufe "),          # plural: + tier + 255
    254: (" more at level ", " mehr auf Stufe "),          # singular: + tier + 256
    255: (" or higher.", " oder höher."),
    256: (" or higher.", " oder höher."),
    450: ("at level 1", "auf Stufe 1"),                   # de-DE: head + ' ' + text + 255
    451: ("at level 2", "auf Stufe 2"),
    452: ("at level 3", "auf Stufe 3"),
    453: ("at level 4", "auf Stufe 4"),
    454: ("at level 5", "auf Stufe 5"),
    258: ("Pay off your debt? Amount: ", "Schulden zurückzahlen? Betrag: "),  # + debt, yes/no

    # End of the day (1065 .. 1068), opening hours (1075), debt
    259: ("The day is over. Find a place to sleep.",
          "Der Tag ist vorbei. Such dir einen Schlafplatz."),
    260: ("You cannot sleep here.", "Hier kannst du nicht schlafen."),
    261: ("Sleep here?", "Hier schlafen?"),
    262: ("You do not have enough money to stay here.",
          "Du hast nicht genug Geld für eine Übernachtung."),
    263: (" It costs ", " Kosten: "),                     # 261 + text + cost + 264
    264: (".", "."),
    265: ("You still owe ", "Du schuldest noch "),         # + debt + 266
    266: (".", "."),
    273: ("You owe ", "Du schuldest "),                    # + debt + 274
    274: (".", "."),
    270: ("Opens at ", "Öffnet um "),                      # + hour + 271, yes waits
    271: (":00. Wait until then?", ":00 Uhr. Bis dahin warten?"),
    272: ("Opening hours: ", "Öffnungszeiten: "),          # + "10:00-17:00"
    267: ("Your records won ", "Deine Platten brachten "),  # every 4th night: + fans gained + 268/269
    268: (" new fans.", " neue Fans."),
    269: (" new fan.", " neuen Fan."),
    375: ("The band is in top form!", "Die Band ist in Bestform!"),      # 1083 by getExcitement: 80..100
    376: ("The band is in good form.", "Die Band ist gut in Form."),     # 60..79
    377: ("The band is in fair form.", "Die Band ist mäßig in Form."),   # 40..59
    378: ("The band is in poor form.", "Die Band ist schlecht in Form."), # 20..39
    379: ("The band is worn out.", "Die Band ist erschöpft."),           # 0..19
    419: ("Choose an area to view.", "Wähle einen Bereich zum Ansehen."),  # under the area map (1003)
    405: ("On the way...", "Unterwegs ..."),               # walk animation to a building

    # Building types (buildingTypes column 6)
    522: ("House", "Haus"),                                # group 16, can be bought and sold
    524: ("Bank", "Bank"),                                 # group 96, pay debt
    525: ("Shop", "Laden"),                                # group 32, shop
    526: ("Hotel", "Hotel"),                               # kind 20, paid place to sleep
    523: ("Venue", "Auftrittsort"),                        # group 48, play a gig
    527: ("Broadcaster", "Sender"),                        # group 64, go on air
    528: ("Record label", "Plattenlabel"),                 # kind 82, demos and contract
    529: ("Studio", "Studio"),                             # kind 81, demo and master recordings

    # Going on air (CombinationLockScene, state 514): numbers roll up, five tries, a high one is taken
    308: ("TV show", "Fernsehshow"),                       # title, mode 3 (type 11)
    309: ("Radio show", "Radiosendung"),                   # title, mode 4
    403: ("On the ", "Bei der "),                          # first time: 403 + 308/309 + 404
    404: (", numbers come up one by one. Press 5 on a high one: it sets your audience. Pass on all and the fifth counts.",
          " kommen nacheinander Zahlen. Drück 5 bei einer hohen: Sie bestimmt dein Publikum. Lässt du alle aus, zählt die fünfte."),
    306: ("Take", "Nehmen"),                               # at the left soft key while a number is offered
    307: ("Press 5 to take this number", "Drück 5, um diese Zahl zu nehmen"),  # scrolls across
    310: ("Your audience is set.", "Dein Publikum steht fest."),
    311: ("Now play your show!", "Jetzt spiel deine Show!"),

    # Shop (PracticeScreen)
    295: ("Sell for ", "Für "),                            # + half price + 296
    296: ("?", " verkaufen?"),
    297: ("Not available yet.", "Noch nicht erhältlich."),
    298: ("Buy for ", "Für "),                             # + price + 299
    299: ("?", " kaufen?"),
    300: ("You need ", "Du brauchst "),                    # + price + 301
    301: (" to buy this.", ", um das zu kaufen."),
    302: ("Guitar A", "Gitarre A"),                        # + number, items 0..6
    303: ("Guitar B", "Gitarre B"),                        # + number, items 7..19
    815: ("Extra guitar ", "Extra-Gitarre "),              # + number, downloaded items 20..
    305: ("Owned", "Im Besitz"),                           # instead of the price

    # Mini-game (LevelScreen)
    291: ("Go!", "Los!"),                                  # shown when the round starts
    292: ("Hurry!", "Beeil dich!"),                        # flashing once time runs low
    293: ("Total:", "Gesamt:"),                            # + ' ' + score
    387: ("Money per hit", "Geld pro Treffer"),            # heading of the chart before the round
    385: ("Turn", "Drehen"),                               # first round: between blinking left/right arrows
    386: ("5: throw", "5: werfen"),                        # first round: under it, with a key sign

    # Online
    771: ("Online", "Online"),                             # main menu -> 200
    772: ("Connect", "Verbinden"),                         # 200 -> 203 starts the session
    788: ("Start a game before going online.", "Starte zuerst ein Spiel."),
    773: ("Contacting server", "Verbindung zum Server"),   # default text of the wait box
    774: ("Please wait", "Bitte warten"),                  # + animated dots
    835: ("Connection error", "Verbindungsfehler"),        # error screen 201, idle timeout
    820: ("No competition at the moment.", "Zurzeit kein Wettbewerb."),
    822: ("The competition could not be started.", "Der Wettbewerb konnte nicht gestartet werden."),
    823: ("Competition started.", "Wettbewerb gestartet."),
    824: ("Data received.", "Daten empfangen."),
    825: ("File saved.", "Datei gespeichert."),
    826: ("File download failed.", "Download der Datei fehlgeschlagen."),
    827: ("Competition download failed.", "Download des Wettbewerbs fehlgeschlagen."),
    828: ("Data download failed.", "Download der Daten fehlgeschlagen."),
    829: ("Download failed.", "Download fehlgeschlagen."),
    843: ("Online", "Online"),                             # help entry -> 159
    844: ("New guitars, gifts.", "Gitarren, Geschenke."),  # its help page
    836: ("You have reached the goal of this competition!", "Du hast das Ziel dieses Wettbewerbs erreicht!"),  # 528, status 2
    848: ("Not available", "Nicht verfügbar"),             # popup when a feature is off
    854: ("Competition", "Wettbewerb"),
    855: ("The competition has ended.", "Der Wettbewerb ist beendet."),
    856: ("Competition entry not accepted.", "Teilnahme nicht angenommen."),

    # Soft keys: 860 + key id
    861: ("Select", "Wählen"),
    862: ("Exit", "Beenden"),
    863: ("Back", "Zurück"),
    864: ("Yes", "Ja"),
    865: ("No", "Nein"),
    866: ("OK", "OK"),
    867: ("More", "Mehr"),
    868: ("Menu", "Menü"),
    869: ("Close", "Schließen"),
    875: ("Visit", "Besuchen"),
    876: ("Buy", "Kaufen"),
    877: ("Continue", "Weiter"),
    883: ("Stop", "Stopp"),
    886: ("Skip", "Überspringen"),
}

# Built-in guitar names 135 + i, i = 0..19
for i in range(20):
    LABELS[135 + i] = ("Guitar %d" % (i + 1), "Gitarre %d" % (i + 1))

# Choices of a band row (529: 130 + value, more with a higher level)
for i in range(5):
    LABELS[130 + i] = ("Option %d" % (i + 1), "Option %d" % (i + 1))

# Id 9: each language's own name (the language list shows text 9 of each language)
LANGUAGES = [
    ("en-GB", 0, "English (UK)"),
    ("en-US", 0, "English (US)"),
    ("de-DE", 1, "Deutsch"),
]

# en-US spelling changes applied to the English labels (none needed so far)
US_SPELLING = {}


def text(lang_index, code, own_name, i):
    if i == 9:
        return own_name
    if i in LABELS:
        s = LABELS[i][lang_index]
        if code == "en-US":
            for gb, us in US_SPELLING.items():
                s = s.replace(gb, us)
        return s
    return "[text %d]" % i


def main():
    out_dir = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    for code, lang_index, own_name in LANGUAGES:
        lines = [text(lang_index, code, own_name, i) for i in range(LAST_ID + 1)]
        for i, s in enumerate(lines):
            assert "\n" not in s and "\r" not in s, i
        path = os.path.normpath(os.path.join(out_dir, "text-%s.txt" % code))
        with open(path, "w", encoding="utf-8", newline="\n") as f:
            f.write("\n".join(lines) + "\n")
        print("%s: %d lines" % (path, len(lines)))


if __name__ == "__main__":
    main()
