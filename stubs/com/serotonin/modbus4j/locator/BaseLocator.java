/* Stand-in for modbus4j (com.serotonin.modbus4j, not served here): the members the engine calls, handing the work on to j2mod. */
package com.serotonin.modbus4j.locator;

import lombok.Getter;

/**
 * Where a value lives (1 coil, 2 discrete input, 3 holding register, 4 input register) and, for registers,
 * how it is coded: the data type numbers of ModbusOperator.getBatchReadWithProperties.
 */
@Getter
public class BaseLocator {
    private static final int SIGNED = 1, FLOAT = 2, SWAP_BYTES = 4, SWAP_WORDS = 8;
    // data type -> {registers, flags}
    private static final int[][] TYPES = {{2, 1, 0}, {3, 1, SIGNED}, {22, 1, SWAP_BYTES}, {23, 1, SIGNED | SWAP_BYTES},
            {4, 2, 0}, {5, 2, SIGNED}, {6, 2, SWAP_BYTES}, {7, 2, SIGNED | SWAP_BYTES},
            {24, 2, SWAP_BYTES | SWAP_WORDS}, {25, 2, SIGNED | SWAP_BYTES | SWAP_WORDS},
            {8, 2, FLOAT}, {9, 2, FLOAT | SWAP_WORDS}, {21, 2, FLOAT | SWAP_BYTES | SWAP_WORDS},
            {10, 4, 0}, {11, 4, SIGNED}, {12, 4, SWAP_WORDS}, {13, 4, SIGNED | SWAP_WORDS}, {14, 4, FLOAT}, {15, 4, FLOAT | SWAP_WORDS},
            {27, 3, 0}, {30, 3, SWAP_BYTES}};

    private final int range;
    private final int slaveId;
    private final int offset;
    private final int registerCount;
    private final int flags;

    private BaseLocator(int range, int slaveId, int offset, int dataType) {
        this.range = range;
        this.slaveId = slaveId;
        this.offset = offset;
        int[] type = TYPES[0];
        for (int[] t : TYPES) {
            if (t[0] == dataType) {
                type = t;
            }
        }
        this.registerCount = type[1];
        this.flags = type[2];
    }

    public static BaseLocator coilStatus(int slaveId, int offset) {
        return new BaseLocator(1, slaveId, offset, 2);
    }

    public static BaseLocator inputStatus(int slaveId, int offset) {
        return new BaseLocator(2, slaveId, offset, 2);
    }

    public static BaseLocator holdingRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator(3, slaveId, offset, dataType);
    }

    public static BaseLocator inputRegister(int slaveId, int offset, int dataType) {
        return new BaseLocator(4, slaveId, offset, dataType);
    }

    /** The value of the registers read at this locator, first register first. */
    public Number decode(int[] registers) {
        long bits = 0;
        for (int i = 0; i < registerCount; i++) {
            int word = registers[(flags & SWAP_WORDS) != 0 ? registerCount - 1 - i : i] & 0xffff;
            if ((flags & SWAP_BYTES) != 0) {
                word = ((word & 0xff) << 8) | (word >> 8);
            }
            bits = (bits << 16) | word;
        }
        int size = registerCount * 16;
        if ((flags & FLOAT) != 0) {
            return size == 32 ? (Number) Float.intBitsToFloat((int) bits) : (Number) Double.longBitsToDouble(bits);
        }
        if ((flags & SIGNED) != 0 && size < 64) {
            bits = (bits << (64 - size)) >> (64 - size);
        }
        // An unsigned 64-bit value above Long.MAX_VALUE comes back negative; modbus4j gives a
        // BigInteger.
        return bits == (int) bits ? (Number) (int) bits : (Number) bits;
    }
}
