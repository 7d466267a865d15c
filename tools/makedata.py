#!/usr/bin/env python3
"""Writes the game's binary data from the readable listings in src/data.

src/data/game.txt -> res/game.jAni (animations and string tables), the placeholder images
res/<id>.png (flat, one colour each) and the silent placeholder sounds snd/<name>.mid.
src/data/maps.txt -> the map file (game tables, monster types and the levels).
Run from the project root: python3 tools/makedata.py
"""
import os, struct, zlib

OUT = 'src/main/resources'
PARTS = {'node': (0, 3), 'img': (1, 3), 'text': (4, 9), 'event': (5, 4), 'bar': (6, 3), 'textbox': (7, 11), 'box': (17, 4)}
TILES = {'.': (0, 0), 'X': (1, 1), '=': (3, 2)}  # map character: (collision, graphic tile)


def lines(path):
    for line in open(path, encoding='utf-8'):
        if line.startswith('- ') or line.rstrip('\n') == '-':
            yield ['-', line.rstrip('\n')[2:]]
        elif line.split('#')[0].strip():
            yield line.split('#')[0].split()


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def utf(s):
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def table(rows):
    return shorts([len(rows)]) + b''.join(shorts([len(r)]) + shorts(r) for r in rows)


def png(width, height, colour):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes.fromhex(colour) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def silent_midi():
    # One track that rests for four beats and ends.
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 5) + bytes([0x83, 0x00, 0xFF, 0x2F, 0x00])


def actor(body, width, height, slash, glow, event):
    """The 20 actions of a creature, pairs facing left then right: 0/1 stand, 2/3 die, 4/5 attack,
    6/7 jump, 8/9 unused, 10/11 dash start, 12/13 dashing, 14/15 dash, 16/17 charge, 18/19 charged
    attack. Part 0 is the body box, part 1 the attack box where there is one."""
    actions = []
    for name in ('stand', 'die', 'attack', 'jump', 'unused', 'dashstart', 'dashing', 'dash', 'charge', 'charged'):
        for right in (0, 1):
            x = -width // 2
            reach = x + width if right else x - 16
            bodybox = [17, x, -height, width, height]
            image = [1, body, x, -height]
            hit = [17, reach, -height + 4, 16, height - 8]
            strike = [1, slash, reach, -height + 6]
            shot = [5, 10 if right else -10, -height // 2, event, 0]
            if name == 'stand' or name == 'jump' or name == 'dashstart':
                frames = [(3, [bodybox, image])]
            elif name == 'die':
                frames = [(3, [image]), (3, []), (3, [image]), (3, [])]
            elif name == 'attack':
                frames = [(2, [bodybox, image]), (1, [bodybox, hit, image, strike] + ([shot] if event == 20 else [])), (2, [bodybox, image])]
            elif name == 'dashing' or name == 'dash':
                frames = [(2, [bodybox, hit, image])]
            elif name == 'charge':
                frames = [(2, [bodybox, image, [1, glow, x - 2, -height - 6]])]
            elif name == 'charged':
                frames = [(1, [bodybox, image]), (1, [bodybox, hit, image, strike] + ([shot] if event == 15 else [])), (2, [bodybox, image])]
            else:
                frames = []
            actions.append(frames)
    return actions


def board_tile(image, cleared, openings):
    """A board tile, frame 0 as it starts and frame 1 cleared, with a mark at each opening (up,
    left, down, right)."""
    marks = [[1, 21, x, y] for (x, y), open_ in zip(((9, 0), (0, 9), (9, 18), (18, 9)), openings) if open_]
    return [(1, [[1, image, 0, 0]] + marks), (1, [[1, cleared, 0, 0]] + marks)]


def parse_parts(words):
    parts = []
    for part in ' '.join(words).split(';'):
        if part.split():
            name, values = part.split()[0], [int(v) for v in part.split()[1:]]
            kind, count = PARTS[name]
            assert len(values) == count, part
            if name == 'node':
                # The tile type is the high byte of the third value: -1, the empty slot, is 0xFF00.
                values[2] = struct.unpack('>h', struct.pack('>H', (values[2] & 0xff) << 8))[0]
            parts.append([kind] + values)
    return parts


def make_animation():
    groups, strings, images, sounds = [], [], [], []
    for words in lines('src/data/game.txt'):
        if words[0] == 'image':
            images.append((int(words[1]), int(words[2]), int(words[3]), words[4]))
        elif words[0] == 'sound':
            sounds += words[1:]
        elif words[0] == 'group':
            while len(groups) <= int(words[1]):
                groups.append([])
        elif words[0] == 'action':
            groups[-1].append([])
        elif words[0] == 'frame':
            groups[-1][-1].append((int(words[1]), parse_parts(words[2:])))
        elif words[0] == 'actor':
            groups[-1] += actor(*[int(v) for v in words[1:]])
        elif words[0] == 'tile':
            groups[-1].append(board_tile(int(words[1]), int(words[2]), [int(v) for v in words[3:7]]))
        elif words[0] == 'strings':
            strings.append([])
        elif words[0] == '-':
            strings[-1].append(words[1])
        else:
            raise ValueError(words)
    frames = [f for g in groups for a in g for f in a]
    data = shorts([len(frames), sum(len(f[1]) for f in frames), len(groups)])
    for group in groups:
        data += shorts([len(group)])
        for action in group:
            data += shorts([len(action)])
            for duration, parts in action:
                data += shorts([duration, len(parts)]) + b''.join(shorts([len(p)] + p) for p in parts)
    data += shorts([len(strings)]) + b''.join(shorts([len(t)]) + b''.join(utf(s) for s in t) for t in strings)
    write('res/game.jAni', data)
    for id_, width, height, colour in images:
        write('res/%d.png' % id_, png(width, height, colour))
    for name in sounds:
        write('snd/%s.mid' % name, silent_midi())


def make_maps():
    tables, names, monsters, levels, rows = [], [], [], [], None
    for words in lines('src/data/maps.txt'):
        if words[0] == 'table':
            rows = []
            tables.append(rows)
        elif words[0] == 'monsters':
            rows = monsters
        elif words[0] == 'row':
            rows.append([int(v) for v in words[1:]])
        elif words[0] == '-':
            names.append(words[1])
        elif words[0] == 'level':
            first, _, last = words[1].partition('-')
            level = {'levels': range(int(first), int(last or first) + 1), 'mode': int(words[3]), 'tileset': int(words[5]),
                     'deco': int(words[7]) if len(words) > 7 else 0, 'grid': [], 'zones': [], 'spawns': [], 'decos': []}
            levels.append(level)
        elif words[0] in ('zone', 'spawn', 'deco'):
            level[words[0] + 's'].append(words[1:])
        else:
            assert all(c in TILES for c in words[0]), words
            level['grid'].append(words[0])
    game = shorts([len(tables)]) + b''.join(table(t) for t in tables) + shorts([len(names)]) + b''.join(utf(n) for n in names)
    data = struct.pack('>i', len(game)) + game + table(monsters)
    for level in levels:
        for number in level['levels']:
            def values(rows):
                # E in a spawn is the level's elite, monster type 6 + level.
                return [[6 + number if v == 'E' else int(v) for v in row] for row in rows]
            grid = level['grid']
            entry = shorts([len(grid[0]), len(grid)])
            entry += shorts([0]) + table([[number, level['mode'], level['tileset'] + 1]])
            entry += shorts([0]) + table([[TILES[c][0] for c in line] for line in grid])
            entry += shorts([level['deco']]) + table(values(level['decos']))
            entry += b''.join(bytes([0, TILES[c][1], 0, 0]) for line in grid for c in line)
            entry += table(values(level['zones'])) + table(values(level['spawns']))
            data += shorts([number, level['mode']]) + struct.pack('>i', len(entry)) + entry
    write('res/NaZha176x208.jMef', data)


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


make_animation()
make_maps()
