#!/usr/bin/env python3
"""Writes the game's data files (/1 ... /19, three PNGs) from the plain sources beside this script.

Usage: gen.py OUTDIR (the build passes target/classes). Standard library only. Formats: see the
README's "Data" section, Animation.java (sheets) and the comments in the level sources.
"""
import math, os, struct, sys, zlib

SRC = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else "target/classes"


def pack(entries):
    """Single-file pack, little-endian: u16 N, u16 F=1, u16 firstId 0, u32 off[N+1], then each
    entry as one skipped byte and its payload."""
    off = [6 + 4 * (len(entries) + 1)]
    for e in entries:
        off.append(off[-1] + 1 + len(e))
    return struct.pack("<3H%dI" % len(off), len(entries), 1, 0, *off) + b"".join(b"\0" + e for e in entries)


# ---- sheets (Animation.load's big-endian layout) ----
def sheet(pals, mods, frames, anims):
    b = struct.pack(">HH", len(pals), len(pals[0]))
    b += b"".join(struct.pack(">I", c & 0xFFFFFFFF) for p in pals for c in p)
    b += struct.pack(">H", len(mods))
    for w, h, fill, px in mods:
        b += struct.pack(">HHBB", w, h, fill, px is not None) + (px or b"")
    b += struct.pack(">H", len(frames))
    for parts, box, hit in frames:
        b += struct.pack(">H", len(parts)) + b"".join(struct.pack(">Hhh", *p) for p in parts)
        b += struct.pack(">12h", *(box + hit + box))  # body, hit and whole boxes
    b += struct.pack(">H", len(anims))
    for a in anims:
        b += struct.pack(">H", len(a)) + b"".join(struct.pack(">HB", *f) for f in a)
    return b


def palettes(n, rgb):
    """n palettes of 4 colours: 0 clear, 1 the colour (shaded per palette), 2 dark, 3 white."""
    out = []
    for p in range(n):
        k = 1.0 - 0.08 * p
        c = [int(((rgb >> s) & 255) * k) for s in (16, 8, 0)]
        out.append([0, 0xFF000000 | c[0] << 16 | c[1] << 8 | c[2], 0xFF202020, 0xFFFFFFFF])
    return out


def simple(n, w, h, rgb, dx=None, dy=None, npal=8, nframes=8, special={}, hits=None):
    """n animations; animation i shows frame i (module i, a w x h rectangle in colour 1) nframes
    times, one tick each. Frame i's origin is the feet (bottom centre) unless dx, dy are given;
    its boxes are the rectangle. special: {i: (w, h, dx, dy)} for single frames. With hits
    ({i: hit box}, the strikes) given, frame i's hit box is a point in the body's centre (a point
    meets nothing; shots and the rope leave from the hit box's centre), and animation i in hits
    shows frame i for 5 ticks (the wind-up), then a frame of its own, frame i with hits[i]."""
    mods, frames, anims = [], [], []
    for i in range(n):
        fw, fh, fx, fy = special.get(i, (w, h, -w // 2 if dx is None else dx, -h if dy is None else dy))
        mods.append((fw, fh, 1, None))
        box = [fx, fy, fx + fw, fy + fh]
        frames.append(([(i, fx, fy)], box, box if hits is None else [fx + fw // 2, fy + fh // 2] * 2))
        anims.append([(i, 1)] * nframes)
    for i, hit in (hits or {}).items():
        anims[i] = anims[i][:5] + [(len(frames), 1)] * (nframes - 5)
        frames.append((frames[i][0], frames[i][1], hit))
    return sheet(palettes(npal, rgb), mods, frames, anims)


# The hero's strikes (Actor.isAttackWeapon's states and 156, the deflect): after the wind-up their
# hit box reaches 22 px ahead of his body (mirrored when he faces left). A takedown (fire released
# behind an enemy) comes before the blow.
HERO_STRIKES = (47, 77, 78, 79, 91, 101, 156, 162, 163, 164, 165, 166, 167)


def sprites():
    """/2: 36 sheets. Actor sheets get 170 animations (the hero's states reach about 167); the hero's
    421, for the frames 412-420 that his hook swing (state 118) draws."""
    s = {i: simple(170, 24, 40, 0x3060C0 + i * 0x050301) for i in range(36)}
    s[0] = simple(421, 20, 44, 0x2080F0, special={          # the hero; 69: hanging below a ledge's top;
        69: (20, 44, -10, -8), 108: (20, 44, -4, -44)},     # 108: aiming, the shot starts ahead of him
        hits=dict.fromkeys(HERO_STRIKES, [0, -40, 32, -8]))
    s[2] = simple(170, 24, 24, 0x40C040)                    # exits and checkpoints
    s[6] = simple(170, 48, 40, 0x3060C0 + 6 * 0x050301)    # the kind-33 boss: a body wide enough to meet a
                                                            # hero in a 24-px cover from either edge
    s[18] = simple(170, 16, 16, 0xC0A030, special={         # HUD and menus
        47: (70, 18, 0, 0), 48: (70, 18, 0, 0), 112: (20, 16, 0, -16), 113: (20, 16, 0, -16)})
    s[19] = simple(1, 240, 120, 0x303048, 0, 0)             # ending picture
    s[23] = simple(170, 2, 10, 0x8090B0)                    # rain
    s[24] = simple(170, 40, 32, 0x805030)                   # horse body
    s[32] = simple(1, 240, 380, 0x101830, -120, -190)       # menu panel
    for i in (33, 34, 35):                                  # chapter pictures
        s[i] = simple(1, 160, 100, 0x402020 + (i - 33) * 0x101000, -80, -50)
    return [s[i] for i in range(36)]


def tile(pattern):
    return bytes(pattern(x, y) for y in range(24) for x in range(24))


def tiles():
    """/17: 0-3 bottom tile sheets (24x24 modules with pixels), 4-7 background atlases, 8 the
    kind-2 overlay sheet (its palette 0 tints the bottom tiles)."""
    edge = lambda x, y: 2 if x in (0, 23) or y in (0, 23) else 1
    pats = [tile(edge), tile(lambda x, y: 2 if y < 4 or y == 23 else 1), tile(lambda x, y: 2 if (x + y) % 8 < 2 else 1),
            tile(lambda x, y: 1 if y > x else 0)]
    base = [0x806040, 0x607080, 0x705060, 0x507040]
    out = [sheet(palettes(2, base[i]), [(24, 24, 1, p) for p in pats], [], []) for i in range(4)]
    out += [sheet(palettes(2, base[i] // 2 & 0x7F7F7F), [(96, 24, 1, None)], [], []) for i in range(4)]
    over = [[0, 0xFF604020, 0xFF204060, 0xFF402040]]
    out.append(sheet(over, [(24, 24, 1, tile(lambda x, y: 1 if (x // 6 + y // 6) % 2 else 0))], [], []))
    return out


def title():
    """/1: 0 font (palette colour 1 is the text colour; 3 palettes), 1 title background
    (240x380, palettes 0 and 1), 2 title logo."""
    font = sheet([[0, 0xFFFFFFFF, 0, 0], [0, 0xFFFFE060, 0, 0], [0, 0xFFFF9030, 0, 0]], [(1, 1, 0, None)],
                 [([(0, 0, 0)], [0, 0, 1, 1], [0, 0, 1, 1])], [[(0, 0)]])
    return [font, simple(1, 240, 380, 0x182038, 0, 0, 2, 1), simple(1, 160, 60, 0x804020, -80, 0, 1, 1)]


# ---- strings (/16): skip 6 bytes, big-endian u16 count, count x writeUTF ----
def utf(s):
    b = s.replace("\\n", "\n").encode("utf-8")
    return struct.pack(">H", len(b)) + b


def table(lines):
    return b"\0" * 6 + struct.pack(">H", len(lines)) + b"".join(utf(s) for s in lines)


def numbered(path, count):
    """Lines 'id text'; ids not listed read '-'."""
    t = ["-"] * count
    for line in open(path, encoding="utf-8"):
        if line.strip() and not line.startswith("#"):
            i, _, s = line.rstrip("\n").partition(" ")
            t[int(i)] = s
    return t


# ---- levels ----
LEGEND = {".": (0, 255, 0x80), "#": (20, 0, 0x80), "=": (19, 1, 0x80), "%": (20, 0, 0)}  # collision, tile, overlay
TILESETS = {3: (0, 1, 2), 6: (3,), 7: (4, 5, 6), 10: (7,), 11: (8, 9, 10, 12), 14: (11,)}  # file: levels using it


def read_level(n):
    lv = {"grid": [], "actors": [], "text": [], "script": b"\0"}
    part = None
    for line in open(os.path.join(SRC, "levels", "%02d.txt" % n), encoding="utf-8"):
        line = line.rstrip("\n")
        if line.startswith(";") or not line.strip():
            continue
        word = line.split()[0]
        if word in ("kind", "script"):
            lv[word] = int(line.split()[1]) if word == "kind" else bytes.fromhex("".join(line.split()[1:]))
        elif word in ("grid", "actors", "text"):
            part = word
        elif part:
            lv[part].append(line)
    return lv


def layer(cells, cols, rows):
    """A layer, its u16 cols/rows header and its flip bits (2 a cell, none set)."""
    return [bytes(cells), struct.pack("<HH", cols, rows), bytes((cols * rows + 3) // 4)]


def level_pack(lv, bg):
    g = lv["grid"]
    cols, rows = len(g[0]), len(g)
    cells = [LEGEND[c] for row in g for c in row]
    recs = b""
    for a in lv["actors"]:
        v = [int(x) for x in a.split()]
        recs += struct.pack("<b%dh" % len(v), len(v), *v)
    # 0 actors, 1-2 collision and header, 3 unused, 4-6 bottom tiles, 7 scripts, kind 2: 8-10 overlay
    e = [recs] + layer([c[0] for c in cells], cols, rows)[:2] + [b""] + layer([c[1] for c in cells], cols, rows)
    e += [lv["script"]]
    if lv["kind"] == 2:
        e += layer([c[2] for c in cells], cols, rows)
    if bg:  # background layer (atlas tiles 0-3) of the levels sharing this file, at their size
        e += layer([(x + y) % 4 for y in range(rows) for x in range(cols)], cols, rows)
    return pack(e)


# ---- sound and pictures ----
def midi(n):
    notes = [60 + (n * 5 + k * 4) % 24 for k in range(4)]
    ev = b"\x00\xC0" + bytes([n % 8 * 8])
    for k in notes:
        ev += b"\x00\x90" + bytes([k, 96]) + b"\x60\x80" + bytes([k, 0])
    ev += b"\x00\xFF\x2F\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"1": pack(title()), "2": pack(sprites()), "17": pack(tiles())}
    files["18"] = pack([struct.pack("<256i", *(round(256 * math.sin(i * math.pi / 128)) for i in range(256)))])
    files["19"] = pack([midi(i) for i in range(17)])
    levels = [read_level(n) for n in range(13)]
    strings = [table(numbered(os.path.join(SRC, "strings", "menus.txt"), 100)),
               table(numbered(os.path.join(SRC, "strings", "story.txt"), 53))]
    strings += [table(lv["text"]) for lv in levels]
    files["16"] = pack(strings)
    for f, users in TILESETS.items():
        assert len({(len(levels[n]["grid"]), len(levels[n]["grid"][0])) for n in users}) == 1, f
    for n, lv in enumerate(levels):
        files[str(n + 3)] = level_pack(lv, n + 3 in TILESETS)
    files["logo.png"] = png(120, 60, (200, 200, 200))
    files["u.png"] = png(120, 120, (60, 60, 60))
    files["new_CZ.png"] = png(16, 16, (128, 128, 128))
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


main()
