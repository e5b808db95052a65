/*
 * Decodes one CFF DICT entry from a ByteReader. Operand bytes are read and converted to Integer or
 * Double until an operator byte from 0 to 21 ends the entry. The operator, plus its second byte
 * when the first is 12, is looked up through DictOperator.find. The filled Dict is then returned,
 * with the reader just past the operator.
 */
package com.zensario.font.cff;

import java.io.EOFException;

final class DictParser {

    final Dict parseDict(ByteReader reader) throws EOFException {
        // Remembered so the BlueValues case can copy the whole entry, operands included.
        int start = reader.getPosition();
        Dict dict = new Dict();
        while (true) {
            int b0 = reader.readUnsignedByte();
            // The first byte selects the kind: 0 to 21 is an operator, 28, 29 and 32 to 254 are
            // integers, and 30 is a real; 22 to 27, 31 and 255 throw.
            if (b0 >= 0 && b0 <= 21) {
                int subOp = 0;
                if (b0 == 12) {
                    subOp = reader.readUnsignedByte();
                }
                dict.setOperator(DictOperator.find(b0, subOp));
                if (dict.getOperator().getName().equals("BlueValues")) {
                    // Keep the original bytes of this entry so it is written back unchanged
                    int length = reader.getPosition() - start;
                    byte[] rawData = reader.readBytes(start, length);
                    dict.setRawData(rawData);
                }
                return dict;
            } else if (b0 == 28 || b0 == 29) {
                dict.addOperand(readOperand(reader, b0));
            } else if (b0 == 30) {
                // Each byte holds two nibbles, high first; the bytes 0x1A, 0x0C, 0x5F build
                // "1.0E-5".
                StringBuilder dbl = new StringBuilder();
                boolean done = false;
                boolean sawE = false;
                while (!done) {
                    int byteVal = reader.readUnsignedByte();
                    for (int nibble : new int[]{(byteVal / 16), (byteVal % 16)}) {
                        switch (nibble) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                dbl.append(nibble);
                                // Any digit clears the flag, so it stays set only when an exponent
                                // marker has no digits after it.
                                sawE = false;
                                break;
                            case 10:
                                dbl.append(".");
                                break;
                            case 11:
                                dbl.append("E");
                                sawE = true;
                                break;
                            case 12:
                                dbl.append("E-");
                                sawE = true;
                                break;
                            case 13:
                                break;
                            case 14:
                                dbl.append("-");
                                break;
                            case 15:
                                done = true;
                                break;
                            default:
                                throw new IllegalArgumentException();
                        }
                    }
                }
                // Appends a zero exponent so that a trailing "E" or "E-" still parses; for
                // example, "1E" becomes "1E0".
                if (sawE) {
                    dbl.append("0");
                }
                dict.addOperand(Double.valueOf(dbl.toString()));
            } else if (b0 >= 32 && b0 <= 254) {
                dict.addOperand(readOperand(reader, b0));
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Decodes an integer from its lead byte b0 and any following bytes, inverting the encodings in
     * Dict.writeTo.
     */
    private static Integer readOperand(ByteReader reader, int b0) throws EOFException {
        if (b0 == 28) {
            int b1 = reader.readUnsignedByte();
            int b2 = reader.readUnsignedByte();
            // The cast through short sign-extends, so bytes 0xF8, 0x30 give -2000.
            return (int) (short) (b1 << 8 | b2);
        } else if (b0 == 29) {
            int b1 = reader.readUnsignedByte();
            int b2 = reader.readUnsignedByte();
            int b3 = reader.readUnsignedByte();
            int b4 = reader.readUnsignedByte();
            return b1 << 24 | b2 << 16 | b3 << 8 | b4;
        } else if (b0 >= 32 && b0 <= 246) {
            // Lead bytes 32 to 246 map to -107 to 107.
            return b0 - 139;
        } else if (b0 >= 247 && b0 <= 250) {
            int b1 = reader.readUnsignedByte();
            // For example, lead byte 248 followed by 136 gives (1 << 8) + 136 + 108 = 500.
            return ((b0 - 247) << 8) + b1 + 108;
        } else if (b0 >= 251 && b0 <= 254) {
            int b1 = reader.readUnsignedByte();
            // For example, lead byte 252 followed by 136 gives -256 - 136 - 108 = -500.
            return -((b0 - 251) << 8) - b1 - 108;
        } else {
            throw new IllegalArgumentException();
        }
    }
}
