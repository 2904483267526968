/*
 * Stand-in for the VIA Labs (VLI) USB chip inside the cable and its SPI flash, as the app's
 * app.cable.util.CableUpgradeUtils talks to them with vendor control transfers. It computes every answer from
 * the request and its own state; a request it does not know, or one made in the wrong mode, stalls (-1, as
 * Android reports a failed transfer).
 *
 * Device to host (request type 0xC0):
 *   0xE0 register read   wValue = register bits 7..0 << 8 | 0x01, wIndex = register bits 15..8; 1 byte.
 *                        Register 0xF7 (mode): 0x12 while the firmware runs, 0x92 in ROM code.
 *   0xE2 version         wValue 0x0001; 4 bytes, most significant first: the version of the image the chip
 *                        booted (Cable.VERSION_OFFSET of the image). Firmware only.
 *   0xC2 SPI status      wValue = SPI opcode 0x05 (read status register); 1 byte. ROM code only.
 *   0xC4 SPI read        wValue = address bits 7..0 << 8 | 0x03 (read), wIndex = 0x200 | address bits 15..8.
 *                        ROM code only.
 * Host to device (request type 0x40):
 *   0xA0 jump request    the next restart enters ROM code.
 *   0xB0 restart         the chip resets and enumerates again: in ROM code after a jump request or when the
 *                        flash holds no image, else running the image in the flash.
 *   0xD4 SPI command     wValue = opcode 0x06 (write enable) or 0x04 (write disable). ROM code only.
 *   0xD8 SPI status      wValue = 0x01 (write status register) | new status << 8. ROM code only.
 *   0xD2 SPI erase       wValue = address bits 7..0 << 8 | 0x20 (4 KiB sector erase), wIndex as for reads.
 *   0xDC SPI program     wValue = address bits 7..0 << 8 | 0x02 (page program), wIndex as for reads; the data.
 * The flash is a 64 KiB serial NOR flash: status bit 0 busy (an erase keeps it set for ERASE_MILLIS), bit 1
 * write enable (needed by erase, program and status write, each of which clears it), bits 2-4 block protect
 * (any of them set: erase and program are ignored; a cable leaves the factory protected). Commands sent while
 * busy or without write enable are ignored by the flash, as a real one does, though the transfer succeeds.
 * Programming only clears bits and wraps within its 256-byte page. A cell made bad with failCell no longer
 * programs.
 */
package cable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The cable's VLI chip and its SPI flash. */
final class VliChip {
    /** Size of the SPI flash. */
    static final int FLASH_SIZE = 0x10000;

    static final int SECTOR_SIZE = 0x1000;

    static final int PAGE_SIZE = 0x100;

    /** How long a sector erase keeps the flash busy. */
    static final long ERASE_MILLIS = 30;

    private static final int IN = 0xC0;

    private static final int OUT = 0x40;

    private static final int STALL = -1;

    private static final int MODE_REGISTER = 0xF7;

    private static final int STATUS_BUSY = 0x01;

    private static final int STATUS_WRITE_ENABLE = 0x02;

    private static final int STATUS_PROTECT = 0x1C;

    private static final int STATUS_WRITABLE = 0x9C;

    private final byte[] flash = new byte[FLASH_SIZE];

    private final Set<Integer> badCells = new HashSet<>();

    private int status = STATUS_PROTECT;

    private long busyUntil;

    private boolean romCode;

    private boolean jumpRequested;

    private int bootedVersion;

    /** A chip whose flash holds the given image, running it. */
    VliChip(byte[] image) {
        Arrays.fill(flash, (byte) 0xFF);
        System.arraycopy(image, 0, flash, 0, image.length);
        restart();
    }

    /** What the chip answers to a control transfer; true in restarted[0] when the request restarted it. */
    synchronized int transfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
        int length, boolean[] restarted) {
        if (requestType == IN) {
            return read(request, value, index, buffer, offset, length);
        }
        if (requestType != OUT) {
            return STALL;
        }
        switch (request) {
            case 0xA0:
                jumpRequested = true;
                return length;
            case 0xB0:
                restart();
                restarted[0] = true;
                return length;
            default:
                return romCode ? spiWrite(request, value, index, buffer, offset, length) : STALL;
        }
    }

    private int read(int request, int value, int index, byte[] buffer, int offset, int length) {
        switch (request) {
            case 0xE0:
                if ((value & 0xFF) != 0x01 || ((index << 8) | (value >> 8 & 0xFF)) != MODE_REGISTER) {
                    return STALL;
                }
                return answer(buffer, offset, length, new byte[] {(byte) (romCode ? 0x92 : 0x12)});
            case 0xE2:
                if (romCode || value != 0x0001) {
                    return STALL;
                }
                return answer(buffer, offset, length, bigEndian(bootedVersion));
            case 0xC2:
                if (!romCode || value != 0x05) {
                    return STALL;
                }
                return answer(buffer, offset, length, new byte[] {(byte) status()});
            case 0xC4:
                int address = address(value, index, 0x03);
                if (!romCode || address < 0 || address + length > FLASH_SIZE) {
                    return STALL;
                }
                return answer(buffer, offset, length, Arrays.copyOfRange(flash, address, address + length));
            default:
                return STALL;
        }
    }

    private int spiWrite(int request, int value, int index, byte[] buffer, int offset, int length) {
        boolean ready = (status() & STATUS_BUSY) == 0;
        boolean enabled = ready && (status & STATUS_WRITE_ENABLE) != 0;
        switch (request) {
            case 0xD4:
                if (value == 0x06 && ready) {
                    status |= STATUS_WRITE_ENABLE;
                } else if (value == 0x04 && ready) {
                    status &= ~STATUS_WRITE_ENABLE;
                } else if (value != 0x06 && value != 0x04) {
                    return STALL;
                }
                return length;
            case 0xD8:
                if ((value & 0xFF) != 0x01) {
                    return STALL;
                }
                if (enabled) {
                    status = (value >> 8) & STATUS_WRITABLE;
                }
                return length;
            case 0xD2:
                int sector = address(value, index, 0x20);
                if (sector < 0) {
                    return STALL;
                }
                if (enabled && (status & STATUS_PROTECT) == 0) {
                    int start = sector & ~(SECTOR_SIZE - 1);
                    Arrays.fill(flash, start, start + SECTOR_SIZE, (byte) 0xFF);
                    busyUntil = System.nanoTime() + ERASE_MILLIS * 1_000_000L;
                }
                status &= ~STATUS_WRITE_ENABLE;
                return length;
            case 0xDC:
                int address = address(value, index, 0x02);
                if (address < 0) {
                    return STALL;
                }
                if (enabled && (status & STATUS_PROTECT) == 0) {
                    int page = address & ~(PAGE_SIZE - 1);
                    for (int i = 0; i < length; i++) {
                        int cell = page + ((address + i) & (PAGE_SIZE - 1));
                        if (!badCells.contains(cell)) {
                            flash[cell] &= buffer[offset + i];
                        }
                    }
                }
                status &= ~STATUS_WRITE_ENABLE;
                return length;
            default:
                return STALL;
        }
    }

    /** The flash address of an SPI request whose wValue carries the given opcode, or -1. */
    private static int address(int value, int index, int opcode) {
        if ((value & 0xFF) != opcode || (index >> 8) != 0x02) {
            return -1;
        }
        return (index & 0xFF) << 8 | (value >> 8 & 0xFF);
    }

    private static int answer(byte[] buffer, int offset, int length, byte[] data) {
        int count = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, count);
        return count;
    }

    private int status() {
        if ((busyUntil - System.nanoTime()) > 0) {
            return status | STATUS_BUSY;
        }
        return status & ~STATUS_BUSY;
    }

    private void restart() {
        status &= ~STATUS_WRITE_ENABLE;
        int version = version(flash);
        romCode = jumpRequested || version == -1;
        jumpRequested = false;
        bootedVersion = romCode ? 0 : version;
    }

    /** The version an image carries, or -1 when the bytes hold no image (erased). */
    static int version(byte[] image) {
        int at = Cable.VERSION_OFFSET;
        if (image.length < at + 4) {
            return -1;
        }
        int version = (image[at] & 0xFF) << 24 | (image[at + 1] & 0xFF) << 16 | (image[at + 2] & 0xFF) << 8
            | (image[at + 3] & 0xFF);
        return version;
    }

    private static byte[] bigEndian(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    synchronized boolean inRomCode() {
        return romCode;
    }

    /** The version the running firmware reports, or -1 in ROM code. */
    synchronized int runningVersion() {
        return romCode ? -1 : bootedVersion;
    }

    synchronized byte[] flash() {
        return flash.clone();
    }

    synchronized void failCell(int address) {
        badCells.add(address);
    }
}
