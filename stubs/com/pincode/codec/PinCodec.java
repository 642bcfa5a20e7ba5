// Stand-in for com.pincode.codec.PinCodec, served nowhere: turns the last five digits of a phone
// number into the five-digit PIN that the verification SMS carries, and back. encode multiplies by
// a number prime to 10 and adds an offset, modulo 100000; decode undoes both.
package com.pincode.codec;

public class PinCodec {
    private static final int MODULUS = 100000;
    private static final long FACTOR = 7919;
    private static final long INVERSE = 17679; // FACTOR * INVERSE = 1 modulo MODULUS
    private static final long OFFSET = 40503;

    public int encode(int value) {
        return mod(value * FACTOR + OFFSET);
    }

    public int decode(int pin) {
        return mod((pin - OFFSET) * INVERSE);
    }

    private static int mod(long value) {
        return (int) (((value % MODULUS) + MODULUS) % MODULUS);
    }
}
