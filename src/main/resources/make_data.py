#!/usr/bin/env python3
"""Writes the game's binary data beside this file: blank placeholder PNGs in flat colours,
placeholder MIDI music, the frame sets (anj/*.anj) and the maps (sce/*.sce). Numbers are
little-endian and names 32-byte fields, as GameView reads them. The texts are the .bin files in
bin/; records name their lines by index. Run it from anywhere: python3 make_data.py"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def out(path, data):
    with open(os.path.join(HERE, path), 'wb') as f:
        f.write(data)


def png(name, w, h, colours, rows=False):
    """A w x h image split into len(colours) equal bands, side by side (or stacked with rows),
    each a flat colour."""
    n = len(colours)
    if rows:
        raw = b''.join(b'\0' + bytes(colours[min(y * n // h, n - 1)]) * w for y in range(h))
    else:
        raw = (b'\0' + b''.join(bytes(colours[min(x * n // w, n - 1)]) for x in range(w))) * h

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    out('img/%s.png' % name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def name32(s):
    return s.encode().ljust(32, b'\0')


def i32(*v):
    return struct.pack('<%di' % len(v), *v)


def i16(*v):
    return struct.pack('<%dh' % len(v), *v)


MOVES = ["none", "xzhan", "szhan", "zzhan", "yzhan", "xzou", "szou", "zzou", "yzou", "zhan_z", "zhan_y", "xzou_z",
         "xzou_y", "paok_z", "paok_y", "paoc_z", "paoc_y", "kan_z", "kan_y", "ci_z", "ci_y", "tiaop_z", "tiaop_y",
         "jue_z", "jue_y", "daz_z", "daz_y", "siw_z", "siw_y", "mofa_z", "mofa_y", "dong1", "dong2", "tiao"]


def anj(name, sheet, w, h, colours, moves, frames=2, body=None, hit=None, hit_moves=(), dx=None, dy=None, long={}):
    """A frame set on a sheet of len(colours) frames of w x h side by side. Part k shows frame k,
    drawn with its top left at (dx, dy) from the actor (default: centred on x, feet on y). Every
    sequence plays frames frames (long: more for some moves), cycling the parts; parts from
    len(colours) on repeat them with the attack box hit, for the sequences in hit_moves. Boxes
    are (left, top, right, bottom) from the actor."""
    dx = -(w // 2) if dx is None else dx
    dy = -h if dy is None else dy
    n = len(colours)
    png(sheet, w * n, h, colours)
    parts = [(k, (0, 0, 0, 0)) for k in range(n)] + ([(k, hit) for k in range(n)] if hit else [])
    data = name32(name) + name32(sheet) + i32(0, n) + b''.join(i32(k * w, 0, k * w + w, h) for k in range(n))
    data += i32(len(parts)) + b''.join(name32('p%d' % k) + i16(dx, dy) + i32(*(body or (0, 0, 0, 0))) + i32(*box)
                                       + i32(1) + i16(k, 0, 0, 0) for k, box in parts)
    data += i32(len(moves))
    for m in moves:
        base, count = (n if hit and m in hit_moves else 0), long.get(m, frames)
        data += name32(MOVES[m]) + i16(0) + i32(count) + i16(*[base + f % n for f in range(count)])
    out('anj/%s.anj' % name, data)


BATTLE = list(range(0, 31))
FIELD = list(range(0, 9)) + [33]
ATTACKS = range(17, 25)
GREY, RED, BLUE, GREEN, GOLD = (90, 90, 90), (190, 50, 50), (50, 70, 190), (50, 150, 60), (200, 170, 40)

# Title (drawn at 0, 0 over the screen) and the intro scene (one sequence of six frames).
anj('pian2', 'title', 176, 170, [(40, 40, 120), (60, 60, 150)], [9], frames=4, dx=0, dy=0)
anj('pian', 'scene', 176, 209, [(20, 20, 60), (40, 20, 60), (60, 30, 40)], [0], frames=6, dx=0, dy=0)
# Field hero and NPCs: 16x24, the body box at the feet; 33 (the gun stage's dodge) lasts 6 frames.
FEET = (-6, -8, 6, 0)
for name, col in [('HERO1', BLUE), ('NPC1', GREEN), ('NPC2', GOLD), ('NPC3', RED), ('NPC4', GREY),
                  ('NPC5', (120, 60, 160)), ('NPC6', (60, 140, 140)), ('NPC7', (160, 110, 60))]:
    anj(name, name.lower(), 16, 24, [col, tuple(c // 2 for c in col)], FIELD, body=FEET, long={33: 6})
# Battle hero and enemies: 24x32 on the ground line, attack box on both sides during 17 to 24.
BODY, REACH = (-10, -30, 10, 0), (-24, -24, 24, -8)
for name, sheet, col in [('HERO2', 'hero2', BLUE), ('BOSS', 'boss', (120, 20, 20)), ('mb', 'mb1', (90, 20, 90)),
                         ('jg', 'jg', (110, 140, 50)), ('cl', 'cl', (140, 100, 60)), ('bxc', 'bxc', (150, 60, 120)),
                         ('shoulin', 'shoulin', (60, 110, 110))]:
    anj(name, sheet, 24, 32, [col, tuple(c // 2 for c in col)], BATTLE, frames=3, body=BODY, hit=REACH,
        hit_moves=ATTACKS)
# Hit effect, and the projectiles that hurt what they land on (31 falls or lands, 32 flies).
anj('daz', 'daz', 16, 16, [(250, 250, 250), (250, 200, 60)], [0, 17, 18], frames=3)
for name, col in [('magic1', (250, 120, 40)), ('magic3', (80, 160, 250)), ('magic4', (160, 250, 120)),
                  ('magic5', (250, 250, 120))]:
    anj(name, name, 16, 16, [col, tuple(c // 2 for c in col)], [0, 31, 32], frames=3, body=(-6, -16, 6, 0),
        hit=(-12, -16, 12, 0), hit_moves=(31, 32))

# Screens, panels, battle backgrounds, mini-games.
for name, w, h, cols in [('UI', 48, 48, [(30, 40, 90)]), ('UI2', 176, 10, [(80, 60, 40)]),
                         ('UI3', 176, 10, [(80, 60, 40)]), ('UI5', 176, 45, [(40, 30, 30)]),
                         ('head', 90, 19, [(220, 180, 150), (180, 140, 110), (150, 110, 90), (200, 160, 200), (120, 120, 160)]),
                         ('shuzi', 60, 8, [(255, 255, 255 - 20 * k) for k in range(10)]), ('miss', 17, 7, [(200, 200, 200)]),
                         ('jian', 9, 9, [(255, 40, 40)]), ('game', 256, 32, [(40 + 25 * k, 200 - 20 * k, 90) for k in range(8)]),
                         ('gun1', 32, 8, [GREY]), ('gun2', 8, 32, [GREY]), ('gun3', 16, 24, [GREY]), ('gun4', 16, 24, [GREY]),
                         ('bg1', 176, 110, [(60, 90, 60)]), ('bg2', 176, 110, [(40, 70, 40)]),
                         ('bg3', 176, 110, [(70, 40, 40)]), ('bg4', 176, 110, [(50, 50, 80)]),
                         ('tiles', 64, 16, [(70, 130, 70), (90, 80, 70), (170, 150, 100), (50, 80, 160)])]:
    png(name, w, h, cols)
# HP and MP bars under the battle HUD (lost shares are drawn over them in black).
png('UI4', 80, 18, [(30, 30, 30), (30, 30, 30), RED, (30, 30, 30), BLUE, (30, 30, 30)], rows=True)


def midi(n, notes):
    """A one-track MIDI file playing notes (pitch, ticks) on a piano."""
    ev = b'\0\xc0\0'
    for pitch, ticks in notes:
        ev += b'\0\x90' + bytes([pitch, 80]) + bytes([0x80 | (ticks >> 7), ticks & 127]) + b'\x80' + bytes([pitch, 0])
    ev += b'\0\xff\x2f\0'
    out('sound/%d.mid' % n, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)


midi(1, [(60, 192), (64, 192), (67, 192), (72, 384)])
midi(2, [(67, 96), (69, 96), (71, 96), (72, 192), (71, 96), (69, 192)])
midi(3, [(57, 96), (57, 96), (60, 96), (57, 96), (64, 192), (62, 192)])


# Maps. Records are a type, a 44-byte header and properties (size code, key, value): size 0 is a
# byte, 2 an int, and a string list ("002,027,") is its length + 3.
def prop(key, v, size=2):
    if isinstance(v, list):
        v = ''.join('%03d,' % k for k in v).encode()
        return i16(len(v) + 3, key) + v
    return i16(size, key) + (struct.pack('<b', v) if size == 0 else i32(v))


def record(kind, x=0, y=0, props=()):
    return i16(kind) + i32(x, y) + b'\0' * 36 + i32(len(props)) + b''.join(props)


def sce(name, rows, records, tiles=('tiles',)):
    """rows: the map in characters, '.' grass, ',' path, '#' wall and '~' water (both solid)."""
    w, h = (len(rows[0]), len(rows)) if rows else (1, 1)
    data = i32(w * 16, h * 16) + bytes([16, 16]) + i16(0x31 if rows else 0x10) + i32(len(tiles))
    data += b''.join(name32(t) for t in tiles) + i16(0)
    if rows:
        data += i32(w, h) + b''.join(i16('.#,~'.index(c)) for r in rows for c in r)
        data += bytes(1 if c in '#~' else 0 for r in rows for c in r)
    out('sce/%s.sce' % name, data + i32(len(records)) + b''.join(records))


def task(kind, x, y, tid, ttype=0, trigger=2, counter=1, w=32, h=32, text=None, look=None, area=None,
         entrance=None, portrait=0, flags=None, choices=None, enables=(), disables=()):
    """An NPC of frame set kind (2 to 8) or a task node alone (kind 31), with task tid."""
    p = [prop(31104, tid), prop(-31693, ttype, 0), prop(30076, trigger), prop(-22551, counter, 0),
         prop(-17876, w), prop(3569, h), prop(-1457, portrait), prop(19164, list(enables) or [0]),
         prop(-28197, list(disables) or [0])]
    if text is not None:
        p.append(prop(14487, text, 0))
    if look is not None or area is not None:
        p.append(prop(-31283, look if area is None else area, 0))
    if entrance is not None:
        p.append(prop(8426, entrance, 0))
    if flags is not None:
        p.append(prop(-28339, flags))
    if choices is not None:
        p.append(prop(-573, choices))
    return record(kind, x, y, p)


def gate(x, y, slot):
    return record(32, x, y, [prop(8426, slot, 0)])


def enemy(kind, hp, attack, armor, evasion, resist, exp, money, drops, chances):
    return record(kind, props=[prop(-4934, hp), prop(-28806, attack), prop(-16692, armor), prop(-30234, evasion),
                               prop(-24310, resist), prop(-13111, exp), prop(-17678, money), prop(-15237, drops),
                               prop(-28339, chances)])


def item(iid, itype, name, text, price, a=0, d=0, acc=0, mp=0, hp=0, heal=0, mana=0):
    return record(30, props=[prop(22007, iid, 0), prop(-28724, itype, 0), prop(-7405, name, 0), prop(10343, text, 0),
                             prop(-30234, price), prop(-24310, a), prop(-28806, d), prop(5224, acc), prop(6604, mp),
                             prop(-21311, hp), prop(22358, heal), prop(-4934, mana)])


def magic(slot, name, text, cost, power, level, pattern):
    return record(34, props=[prop(22007, slot, 0), prop(-7405, name, 0), prop(10343, text, 0), prop(-30234, cost),
                             prop(-16692, power), prop(22358, level), prop(21267, pattern, 0)])


# config: the hero (start in area 10, level 1, nothing equipped), items, magic; texts: bin/config.bin.
hero = i16(0) + i32(100, 152) + b'\0' * 36 + i32(10) + prop(22358, 60) + prop(-28806, 20) + prop(-16692, 20) \
    + prop(-30234, 6) + prop(-24310, 10) + prop(-4934, 20) + prop(-14424, 0) + prop(-11820, 1) + prop(-31283, 2) \
    + prop(-13111, 0)
sce('config', [], [hero,
                   item(0, 0, 0, 1, 10, heal=9, mana=3), item(2, 0, 2, 3, 20, mana=20),
                   item(3, 1, 4, 5, 60, a=8), item(4, 2, 6, 7, 50, d=1, hp=10, heal=5),
                   item(5, 3, 8, 9, 70, d=6, hp=10), item(6, 4, 10, 11, 40, d=2, mp=10),
                   item(7, 5, 12, 13, 40, acc=6), item(8, 6, 14, 15, 50, d=3, mp=5),
                   item(27, 2, 16, 17, 100, d=2, hp=20, heal=10),
                   magic(0, 18, 19, 5, 30, 1, 1), magic(1, 20, 21, 8, 25, 2, 2), magic(2, 22, 23, 12, 20, 2, 3),
                   magic(3, 24, 25, 10, 22, 2, 5), magic(4, 26, 27, 6, 45, 2, 0)])

W = '#' * 20
TOWN = [W] + ['#' + '.' * 18 + '#'] * 8 + ['#' + '.' * 13 + ',' * 6] * 2 + ['#' + '.' * 18 + '#'] * 8 + [W]
TOWN[4] = '#....###......###..#'
TOWN[15] = '#..~~.........###..#'
# Area 10, the town: hidden hosts of the opening script fill slots 2 to 4 (the gun stage takes
# those slots over), then the villager, shop, inn and elder; the elder opens the east road.
sce('lv10', TOWN, [
    task(2, 8, 8, 10, 5, 0, flags=[1, 0, 0], disables=[10], enables=[11]),
    task(2, 8, 8, 11, 5, 0, 0, flags=[2, 0, 0, 0], disables=[11], enables=[12]),
    task(2, 8, 8, 12, 5, 0, 0, flags=[2, 0, 1, 5], disables=[12]),
    task(2, 60, 100, 14, 1, text=1, look=2, portrait=1),
    task(2, 200, 120, 15, 2, text=2, look=2, portrait=2, choices=[0, 2, 3, 4, 5, 6, 7, 8]),
    task(2, 260, 220, 16, 7, text=3, look=2, portrait=3),
    task(2, 280, 160, 50, 1, text=5, look=3, portrait=4, disables=[50], enables=[13, 51]),
    task(31, 0, 0, 13, 5, 0, 0, flags=[2, 8, 2, 5], disables=[13]),
    task(31, 312, 160, 51, 3, 1, 0, w=16, h=40, area=11, entrance=0),
    task(31, 40, 264, 17),
    task(31, 170, 280, 93),
    gate(280, 168, 0)])
WOOD = ['#' * 11] + ['#.........#'] * 4 + [',,,,,,,,,,,'] * 3 + ['#.........#'] * 4 + ['#' * 11]
WOOD[3] = '#..~~.....#'
sce('lv11', WOOD, [
    enemy(14, 380, 8, 4, 10, 10, 20, 30, [2, 0], [30, 40]),
    enemy(11, 70, 14, 3, 10, 20, 30, 40, [0], [50]),
    enemy(15, 70, 16, 2, 15, 0, 12, 15, [0, 7], [50, 10]),
    enemy(12, 60, 14, 3, 5, 0, 10, 12, [0], [40]),
    task(3, 88, 56, 81, 1, text=0, look=2, portrait=1, disables=[81], enables=[78]),
    task(31, 88, 170, 78, 5, 1, 0, w=48, h=24, flags=[1, 1, 1], disables=[78], enables=[61]),
    task(31, 8, 104, 60, 3, 1, w=16, h=48, area=10, entrance=0),
    task(31, 168, 104, 61, 3, 1, 0, w=16, h=48, area=20, entrance=0),
    task(31, 150, 40, 63, 8),
    gate(28, 104, 0), gate(148, 104, 1), gate(88, 140, 2)])
LAIR = ['#' * 11] + ['#.........#'] * 4 + [',,,,,,,,,,#'] * 3 + ['#.........#'] * 4 + ['#' * 11]
sce('lv20', LAIR, [
    enemy(10, 220, 30, 8, 5, 30, 80, 100, [27], [20]),
    task(31, 8, 104, 70, 3, 1, w=16, h=48, area=11, entrance=1),
    task(31, 120, 104, 85, 4, 1, w=24, h=48, flags=[0], disables=[85], enables=[86]),
    task(31, 150, 50, 86, 6, 1, 0),
    gate(28, 104, 0)])
SHRINE = ['#' * 11] + ['#.........#'] * 11 + ['####,,,####']
sce('lv25', SHRINE, [
    task(31, 88, 200, 90, 3, 1, w=48, h=16, area=11, entrance=2),
    task(31, 130, 40, 91, 5, flags=[1, 0, 0])])
