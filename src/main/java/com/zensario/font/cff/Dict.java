/*
 * Models one CFF DICT entry: a list of numeric operands followed by one operator, parsed by
 * DictParser and later written back. writeTo emits the operands in order, using CFF's compact
 * integer encoding and its packed-nibble real encoding, then the one- or two-byte operator code.
 * If raw bytes were stored, writeTo outputs those instead and ignores the operands. encodedSize
 * predicts the integer encoding length, so callers can adjust size fields before writing.
 */
package com.zensario.font.cff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Dict {

    /**
     * The parser supplies Integer and Double values; writeTo writes only these two types and
     * silently skips any other Number.
     */
    private final List<Number> operands = new ArrayList<>();
    private DictOperator operator = null;
    /**
     * When non-null, writeTo outputs these bytes verbatim, so later operand edits do not reach the
     * output.
     */
    private byte[] rawData;

    final DictOperator getOperator() {
        return operator;
    }

    final void setOperator(DictOperator operator) {
        this.operator = operator;
    }

    public final int getOperand(int pos) {
        return operands.get(pos).intValue();
    }

    public final void addOperand(Number operand) {
        operands.add(operand);
    }

    /**
     * Replaces operand 0 in place; the list must already hold at least one operand, or remove
     * throws.
     */
    public final void setFirstOperand(int value) {
        operands.remove(0);
        operands.add(0, value);
    }

    /**
     * Works like setFirstOperand for position 1, so the list needs at least two operands.
     */
    public final void setSecondOperand(int value) {
        operands.remove(1);
        operands.add(1, value);
    }

    // Number of bytes the CFF integer encoding of the value takes
    static int encodedSize(int int_value) {
        // The boundaries match writeTo. For example, 100 takes 1 byte, 500 takes 2 (a marker plus
        // one byte), 30000 takes 3 (byte 28 plus a short) and 40000 takes 5 (byte 29 plus an int).
        if (int_value >= -107 && int_value <= 107) {
            return 1;
        } else if (int_value >= 108 && int_value <= 1131) {
            return 2;
        } else if (int_value >= -1131 && int_value <= -108) {
            return 2;
        } else if (int_value >= -32768 && int_value <= 32767) {
            return 3;
        } else {
            return 5;
        }
    }

    public final boolean matchesOperator(String name) {
        // Requires an operator to be set; toString is the only member here that checks for a null
        // operator.
        return operator.getName().equals(name);
    }

    public final void writeTo(ByteArrayOutputStream out) throws IOException {
        // Raw bytes captured by DictParser span both operands and operator, so returning here
        // skips both.
        if (rawData != null) {
            out.write(rawData);
            return;
        }
        for (Number num : operands) {
            if (num instanceof Integer) {
                int int_value = (int) num;
                if (int_value >= -107 && int_value <= 107) {
                    // In the single-byte form, 0 is written as 139, -107 as 32 and 107 as 246.
                    out.write(int_value + 139);
                } else if (int_value >= 108 && int_value <= 1131) {
                    // Each marker from 247 to 250 covers 256 values. For example, 500 falls under
                    // 248 and is written as 248, then 500 - 108 - 256 = 136.
                    if (int_value <= 363) {
                        out.write(247);
                        out.write(int_value - 108);
                    } else if (int_value <= 619) {
                        out.write(248);
                        out.write(int_value - 108 - 256);
                    } else if (int_value <= 875) {
                        out.write(249);
                        out.write(int_value - 108 - 512);
                    } else {
                        out.write(250);
                        out.write(int_value - 108 - 768);
                    }
                } else if (int_value >= -1131 && int_value <= -108) {
                    // Mirrors the positive case: -500 is written as 252, then -(-500 + 108 + 256)
                    // = 136, which DictParser decodes back to -500.
                    if (int_value >= -363) {
                        out.write(251);
                        out.write(-(int_value + 108));
                    } else if (int_value >= -619) {
                        out.write(252);
                        out.write(-(int_value + 108 + 256));
                    } else if (int_value >= -875) {
                        out.write(253);
                        out.write(-(int_value + 108 + 512));
                    } else {
                        out.write(254);
                        out.write(-(int_value + 108 + 768));
                    }
                } else if (int_value >= -32768 && int_value <= 32767) {
                    out.write(28);
                    // ByteBuffer is big-endian by default, so -2000 becomes 28, 0xF8, 0x30.
                    out.write(ByteBuffer.allocate(2).putShort((short) int_value).array());
                } else {
                    out.write(29);
                    out.write(ByteBuffer.allocate(4).putInt(int_value).array());
                }
            } else if (num instanceof Double) {
                // Real numbers are written as packed nibbles terminated by 0xf
                Double dbl = (Double) num;
                // For example, 1.0E-5 prints as "1.0E-5" and gives nibbles 1, 10, 0, 12, 5, then
                // 15, packed as 0x1A, 0x0C, 0x5F after marker 30.
                List<Integer> nibbles = new ArrayList<>();
                String tmpVal = dbl.toString();
                for (int i = 0; i < tmpVal.length(); i++) {
                    char ch = tmpVal.charAt(i);
                    char nextCh = (i < tmpVal.length() - 1)
                            ? tmpVal.charAt(i + 1)
                            : '0';
                    switch (ch) {
                        case '0':
                            nibbles.add(0);
                            break;
                        case '1':
                            nibbles.add(1);
                            break;
                        case '2':
                            nibbles.add(2);
                            break;
                        case '3':
                            nibbles.add(3);
                            break;
                        case '4':
                            nibbles.add(4);
                            break;
                        case '5':
                            nibbles.add(5);
                            break;
                        case '6':
                            nibbles.add(6);
                            break;
                        case '7':
                            nibbles.add(7);
                            break;
                        case '8':
                            nibbles.add(8);
                            break;
                        case '9':
                            nibbles.add(9);
                            break;
                        case '.':
                            nibbles.add(10);
                            break;
                        case 'E':
                            // A following minus sign is folded into nibble 12 and skipped, so "E-"
                            // costs one nibble.
                            nibbles.add((nextCh == '-') ? 12 : 11);
                            if (nextCh == '-') {
                                i++;
                            }
                            break;
                        case '-':
                            nibbles.add(14);
                            break;
                        default:
                            // Characters from "NaN" or "Infinity" reach this branch, so such
                            // values cannot be written.
                            throw new IllegalArgumentException();
                    }
                }
                nibbles.add(15);
                // An odd count is padded with 0 so every byte holds two nibbles. For example, -2.5
                // gives 14, 2, 10, 5, 15, 0, written as 0xE2, 0xA5, 0xF0.
                if (nibbles.size() % 2 == 1) {
                    nibbles.add(0);
                }
                out.write(30);
                for (int i = 0; i < nibbles.size(); i += 2) {
                    out.write((nibbles.get(i) << 4) + nibbles.get(i + 1));
                }
            }
        }
        OperatorKey operatorKey = operator.getKey();
        int op = operatorKey.getOp();
        out.write(op);
        // Operator byte 12 escapes a two-byte operator whose second byte is the sub-operator.
        if (op == 12) {
            out.write(operatorKey.getSubOp());
        }
    }

    final void setRawData(byte[] data) {
        this.rawData = data;
    }

    @Override
    public final String toString() {
        return "" + operands + " " + ((operator != null) ? operator.getName() : "");
    }
}
