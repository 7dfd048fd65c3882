/*
 * Stores a sequence of bits one per byte, with index 0 as the least-significant bit, and converts
 * between that form and ints or byte arrays. Instances are built from an int and a bit count, from
 * raw bytes (eight bits per byte), or empty, then read and written through the bounds-checked
 * getBit and setBit, or summed back with toInt.
 */
package app.codec;

public class BitArray {

    /**
     * A list containing all the bits for the given array, starting with the least-significant bit (LSB).
     */
    public byte[] bits;

    /**
     * Takes the low numberOfBits bits of the int, e.g. (4, 6) gives bits [0, 1, 1, 0] since 6 is
     * binary 0110.
     */
    public BitArray(int numberOfBits, int leastSignificantBitsAsInt) {
        this.bits = new byte[numberOfBits];
        for (int i = 0; i < this.bits.length; i++) {
            // Masking with 1L << i isolates bit i, and shifting right by i turns it into 0 or 1.
            this.bits[i] = (byte) ((leastSignificantBitsAsInt & (1L << i)) >> i);
        }
    }

    /**
     * Each byte becomes eight entries, lowest bit first, so byte j fills positions j*8 to j*8+7; a
     * null array yields zero bits.
     */
    public BitArray(byte[] bytes) {
        if (bytes != null) {
            this.bits = new byte[bytes.length * 8];
            for (int j = 0; j < bytes.length; j++) {
                // Widening keeps bits 0 to 7 unchanged, and only those eight are read below.
                long lsb = bytes[j];
                int offset = j * 8;
                for (int i = 0; i < 8; i++) {
                    this.bits[offset + i] = (byte) ((lsb & (1L << i)) >> i);
                }
            }
        } else {
            this.bits = new byte[0];
        }
    }

    public BitArray(int numberOfBits) {
        this.bits = new byte[numberOfBits];
    }

    /**
     * Counts the bits up to the highest set bit: 5 gives 3, 0 gives 0, and any negative value
     * gives 32.
     */
    public static int bitLength(int value) {
        return 32 - Integer.numberOfLeadingZeros(value);
    }

    public byte getBit(int position) {
        // Only the upper bound is checked here.
        if (position >= this.bits.length) {
            throw new IllegalArgumentException("Can't get bit " + position + " as the bit array is only "
                    + this.bits.length + " bits long");
        }
        return this.bits[position];
    }

    /**
     * Returns the sum of all the bits in this array, where the bit at position i
     * has the value 2^i.
     * @return
     */
    public int toInt() {
        int value = 0;
        for (int i = 0; i < this.bits.length; i++) {
            // Each stored bit is 0 or 1, so this adds 2^i for every set bit, e.g. [0, 1, 1, 0]
            // gives 2 + 4 = 6.
            value += (this.bits[i]) << i;
        }
        return value;
    }

    public void setBit(int position, int value) {
        if (position >= this.bits.length) {
            throw new IllegalArgumentException("Can't set bit " + position + " as the bit array is only "
                    + this.bits.length + " bits long");
        }
        // Restricting values to 0 or 1 keeps toInt and the shifts elsewhere producing plain powers
        // of two.
        if (value != 0&& value != 1) {
            throw new IllegalArgumentException("Bit value can only be either 0 or 1 (not"+ value + ")");
        }
        this.bits[position] = (byte) value;
    }

    @Override
    public String toString() {
        StringBuilder binaryString = new StringBuilder("[");
        for (byte bitByte : this.bits) {
            // Each entry prints as a single hex digit, 0 or 1.
            binaryString.append(" ").append(Integer.toHexString(bitByte));
        }
        binaryString.append(" ]");

        return binaryString.toString();
    }
}
