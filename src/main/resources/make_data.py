#!/usr/bin/env python3
"""Writes the game's binary data beside this file: blank placeholder PNGs in flat colours and
the frame sets (anj/*.anj). Numbers are little-endian and names 32-byte fields, as GameView
reads them. Run it from anywhere: python3 make_data.py"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def out(path, data):
    with open(os.path.join(HERE, path), 'wb') as f:
        f.write(data)


def png(name, w, h, colours, rows=False):
    """A w x h image split into len(colours) equal bands, side by side (or stacked with rows),
    each a flat colour."""
    n = len(colours)
    line = lambda c: b'\0' + bytes(c) * w
    if rows:
        raw = b''.join(line(colours[min(y * n // h, n - 1)]) for y in range(h))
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


def anj(name, sheet, w, h, colours, moves, frames=2, body=None, hit=None, hit_moves=(), dx=None, dy=None):
    """A frame set on a sheet of len(colours) frames of w x h side by side. Part k shows frame k,
    drawn with its top left at (dx, dy) from the actor (default: centred on x, feet on y). Every
    sequence plays frames frames, cycling the parts; parts from len(colours) on repeat them with
    the attack box hit, for the sequences in hit_moves. Boxes are (left, top, right, bottom)."""
    dx = -(w // 2) if dx is None else dx
    dy = -h if dy is None else dy
    n = len(colours)
    png(sheet, w * n, h, colours)
    body = body or (0, 0, 0, 0)
    data = name32(name) + name32(sheet) + i32(0, n)
    for k in range(n):
        data += i32(k * w, 0, k * w + w, h)
    parts = [(k, (0, 0, 0, 0)) for k in range(n)] + [(k, hit) for k in range(n)] if hit else [(k, (0, 0, 0, 0)) for k in range(n)]
    data += i32(len(parts))
    for k, box in parts:
        data += name32('p%d' % k) + i16(dx, dy) + i32(*body) + i32(*box) + i32(1) + i16(k, 0, 0, 0)
    data += i32(len(moves))
    for m in moves:
        base = n if hit and m in hit_moves else 0
        data += name32(MOVES[m]) + i16(0) + i32(frames) + i16(*[base + f % n for f in range(frames)])
    out('anj/%s.anj' % name, data)


# Title (drawn at 0, 0 over the screen) and the menu strip: six 57x13 rows, one per entry.
anj('pian2', 'title', 176, 170, [(40, 40, 120), (60, 60, 150)], [9], frames=4, dx=0, dy=0)
png('menu', 57, 78, [(200, 60, 60), (60, 200, 60), (60, 60, 200), (200, 200, 60), (60, 200, 200), (200, 60, 200)], rows=True)
for i, c in enumerate([(200, 40, 40), (40, 160, 40), (40, 40, 200)]):
    png('Logo%d' % (i + 1), 120, 60, [c])
