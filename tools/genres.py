#!/usr/bin/env python3
"""Writes the game's /res/ files into the folder given as the argument: the three string tables
from res-src/*.txt (id<TAB>text, \\n for a line break) and blank placeholder art, font, sounds and
intro animation, in the layouts that ResourceLoader, PngSprite, BitmapFont, StringTable and
SoundPlayer read."""
import os, struct, sys, zlib

SRC = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "res-src")


def png(w, h, rgba, edge=None):
    """A w x h PNG of one flat RGBA colour, its top and bottom rows in edge when given."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(edge if edge and y in (0, h - 1) else rgba) * w for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def sprite(w, h, rgba, frames=1, edge=None):
    """PngSprite raw format: format 0, frame count, big-endian length, PNG of frames side by side."""
    data = png(w * frames, h, rgba, edge)
    return bytes([0, frames]) + struct.pack(">H", len(data)) + data


def pack(entries):
    """Offset table of little-endian shorts, each relative to the end of its own entry, then
    every entry as a little-endian size and its bytes."""
    table, body, start = b"", b"", 2 * len(entries)
    for i, e in enumerate(entries):
        table += struct.pack("<H", start + len(body) - 2 * (i + 1))
        body += struct.pack("<H", len(e)) + e
    return table + body


def strings(name):
    rows = []
    with open(os.path.join(SRC, name + ".txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line:
                sid, text = line.split("\t", 1)
                rows.append((int(sid), text.replace("\\n", "\n")))
    out = struct.pack(">hh", len(rows), max(r[0] for r in rows))
    for sid, text in rows:
        raw = text.encode("utf-8")
        out += struct.pack(">hH", sid, len(raw)) + raw
    return out


def main(out):
    os.makedirs(out, exist_ok=True)
    files = {}
    for name in ("str_main", "str_help", "str_tutorial"):
        files[name + ".pak"] = strings(name)
    files["0.pak"] = sprite(6, 8, (60, 170, 60, 255), 1, (40, 40, 40, 255))
    files["1.pak"] = sprite(6, 8, (90, 90, 90, 255), 1, (40, 40, 40, 255))
    grey = (128, 128, 128, 255)
    intro = [sprite(16, 16, grey) for _ in range(48, 69)]
    intro[58 - 48] = sprite(176, 220, (0, 96, 48, 255))
    intro[59 - 48] = sprite(16, 12, (200, 200, 200, 255))
    files["imgIntr.pak"] = pack(intro)
    menu = [sprite(16, 16, grey) for _ in range(18, 48)]
    menu[31 - 18] = sprite(24, 24, (200, 160, 40, 255), 12)
    menu[35 - 18] = sprite(32, 32, (90, 60, 20, 255))
    files["imgMenu.pak"] = pack(menu)
    files["imgGame.pak"] = pack([sprite(16, 16, grey) for _ in range(2, 18)])
    # Bitmap font version 1: first char 32, 96 glyphs 5 wide and 8 high on a blank strip; the PNG
    # is stored without its 16-byte signature and IHDR header, which BitmapFont puts back.
    strip = png(5 * 96, 8, (0, 0, 0, 0))[16:]
    files["f_hud.fnt"] = (bytes([1, 32, 96]) + bytes(96) + bytes(96) + bytes([5] * 96) + bytes([8] * 96)
                          + struct.pack("<H", len(strip)) + strip)
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
    files["sounds.pak"] = pack([midi] * 3 + [b"#!AMR\n"] * 11)
    # Intro animation: frames of (image id, x, y) triples, each frame's data sized in bytes.
    frames = [[(48 + (f + i) % 8, 24 + 36 * i, 60 + 8 * f) for i in range(4)] for f in range(4)]
    entries = []
    for fr in frames:
        data = b"".join(struct.pack(">HHH", *e) for e in fr)
        entries.append(struct.pack(">H", len(data)) + data)
    files["intro_anim_info.pak"] = pack(entries)
    for name, data in files.items():
        with open(os.path.join(out, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main(sys.argv[1])
