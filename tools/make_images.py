#!/usr/bin/env python3
"""Placeholder art for src/main/resources/img (PNG, stdlib only) and the tiny /snd/bgm.mid loop."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
# 3x5 glyphs, one digit (0-7) per row, top row first
FONT = dict(zip('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-/%:.? ', (
    '75557 26227 71747 71317 55711 74717 74757 71122 75757 75717 25755 65656 34443 65556 74647 74644 '
    '34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 72222 55557 55552 '
    '55775 55255 55222 71247 02720 00700 11244 51245 02020 00002 71302 00000').split()))
CLEAR = (0, 0, 0, 0)


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


class Img:
    def __init__(self, w, h, fill=CLEAR):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def rect(self, x, y, w, h, c, fill=False):
        for j in range(y, y + h):
            for i in range(x, x + w):
                if 0 <= i < self.w and 0 <= j < self.h and (fill or j in (y, y + h - 1) or i in (x, x + w - 1)):
                    self.px[j][i] = c
        return self

    def text(self, s, x, y, c, scale=2):
        for k, ch in enumerate(s.upper()):
            for r, bits in enumerate(FONT[ch]):
                for b in range(3):
                    if int(bits) >> (2 - b) & 1:
                        self.rect(x + (k * 4 + b) * scale, y + r * scale, scale, scale, c, True)
        return self

    def label(self, s, c, scale=2):
        return self.text(s, (self.w - len(s) * 4 * scale + scale) // 2, (self.h - 5 * scale) // 2, c, scale)

    def save(self, name):
        raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in self.px)
        chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
        with open(os.path.join(ROOT, 'img', name + '.png'), 'wb') as f:
            f.write(data)


def panel(w, h, s, c=0xFFCC00, bg=0x202040):
    return Img(w, h, rgb(bg)).rect(0, 0, w, h, rgb(c)).label(s, rgb(c))


def strip(glyphs, cw, c):
    im = Img(cw * len(glyphs), 10)
    for k, ch in enumerate(glyphs):
        im.text(ch, k * cw, 0, rgb(c))
    return im


def midi():
    ev = b''
    for note in (60, 64, 67, 72, 67, 64):
        ev += bytes([0, 0x90, note, 80, 0x60, 0x80, note, 0])
    track = b'\0\xc0\x00' + ev + b'\0\xff\x2f\0'
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    os.makedirs(os.path.join(ROOT, 'snd'), exist_ok=True)
    with open(os.path.join(ROOT, 'snd', 'bgm.mid'), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(os.path.join(ROOT, 'img'), exist_ok=True)
    for i in (1, 2, 3):
        panel(200, 100, 'LOGO %d' % i).save('logo_%d' % i)
    # main menu sheet: 2 columns (selected, normal) x 7 rows of 71x21, rows by menu item
    mm = Img(142, 147)
    for row, s in enumerate(('CHOI MOI', 'TIEP TUC', 'CUA HANG', 'TRO GIUP', 'THONG TIN', 'THOAT', 'AM THANH')):
        for col, c in ((0, 0xFFFFFF), (1, 0xFFCC00)):
            mm.rect(col * 71, row * 21, 71, 21, rgb(0x402010 if col else 0x804020), True)
            mm.rect(col * 71, row * 21, 71, 21, rgb(c)).text(s, col * 71 + (71 - len(s) * 8 + 2) // 2, row * 21 + 6, rgb(c))
    mm.save('mm')
    Img(90, 25).rect(0, 0, 90, 25, rgb(0xFFFFFF)).rect(1, 1, 88, 23, rgb(0xFFCC00)).save('ms')
    panel(200, 80, 'DANG TAI').save('loading_1')
    panel(160, 60, 'THUA ROI', 0xFF3030).save('die')
    panel(160, 60, 'AM THANH?').save('needSound')
    panel(40, 20, 'CO').save('yes')
    panel(40, 20, 'KHONG').save('no')
    panel(120, 40, 'TAM DUNG').save('pause')
    tishi = Img(240, 12).text('NHIEM VU', 2, 1, rgb(0xFFCC00))
    tishi.text('MENU', 240 - 4 * 8, 1, rgb(0xFFCC00)).save('tishi')
    arrow = Img(9, 6)
    for j in range(5):
        arrow.rect(j, j, 9 - 2 * j, 1, rgb(0xFFCC00), True)
    arrow.save('xiaojiantou')
    strip('0123456789+-/%:.', 7, 0xFFFFFF).save('smallnum')
    strip('0123456789', 8, 0xFFCC00).save('goldnum')
    Img(18, 12).rect(0, 0, 18, 12, rgb(0xFFCC00), True).rect(0, 0, 18, 12, rgb(0x805000)).save('gold')
    Img(76, 10, rgb(0xE02020)).save('hp')
    Img(62, 9, rgb(0x2060E0)).save('mp')
    Img(55, 9, rgb(0x40C040)).save('exp')
    # HUD frame drawn at 0,0: portrait box, frames around the hp/mp/exp bars at x 55
    ui = Img(135, 62).rect(2, 2, 48, 48, rgb(0xC0C0C0)).rect(54, 13, 78, 12, rgb(0xC0C0C0))
    ui.rect(54, 25, 64, 11, rgb(0xC0C0C0)).rect(54, 35, 57, 11, rgb(0xC0C0C0)).text('LV', 56, 44, rgb(0xFFFFFF), 1)
    ui.save('ui')
    Img(64, 58).rect(0, 0, 64, 58, rgb(0xC0C0C0)).save('smap')
    midi()


if __name__ == '__main__':
    main()
