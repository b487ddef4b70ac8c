/*
 * Arithmetic on the twisted Edwards curve over the integers mod 2^255 − 19, with points held as
 * Quadruple (X, Y, Z, T) extended coordinates where x = X/Z, y = Y/Z and T = XY/Z. decodePoint
 * turns a 32-byte little-endian encoding into such a point, pointAdd combines two points, and
 * scalarMultiply builds multiples by repeated pointAdd calls for both doubling and adding.
 */
package unnamed;

import java.math.BigInteger;

public abstract class Curve25519Math {
   public static final BigInteger ZERO = BigInteger.ZERO;
   public static final BigInteger ONE = BigInteger.ONE;
   public static final BigInteger TWO = BigInteger.valueOf(2L);
   /**
    * Field modulus p = 2^255 − 19; p ≡ 5 (mod 8), which the square-root steps in decodePoint and
    * the static block rely on.
    */
   public static final BigInteger prime = Curve25519Math.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19L));
   public static final BigInteger order = Curve25519Math.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
   public static final BigInteger curveD;
   public static final BigInteger sqrtMinusOne;
   public static final BigInteger primePlus3Over8;
   public static final Quadruple IDENTITY;
   public static final Quadruple BASE;

   public static Quadruple pointAdd(Quadruple p1, Quadruple p2) {
      BigInteger x1 = (BigInteger)p1.first;
      BigInteger y1 = (BigInteger)p1.second;
      BigInteger x2 = (BigInteger)p2.first;
      BigInteger y2 = (BigInteger)p2.second;
      // Unified extended-coordinate addition: the same formula also doubles a point, which is how
      // scalarMultiply uses it. e, f, g and h may be negative, but BigInteger.mod always returns a
      // value in [0, p), so every output coordinate is reduced.
      BigInteger a = y1.subtract(x1).multiply(y2.subtract(x2)).mod(prime);
      BigInteger b = y1.add(x1).multiply(y2.add(x2)).mod(prime);
      BigInteger c = TWO.multiply(curveD).multiply((BigInteger)p1.fourth).multiply((BigInteger)p2.fourth).mod(prime);
      BigInteger d = TWO.multiply((BigInteger)p1.third).multiply((BigInteger)p2.third).mod(prime);
      BigInteger e = b.subtract(a);
      BigInteger f = d.subtract(c);
      BigInteger g = d.add(c);
      BigInteger h = b.add(a);
      return new Quadruple(e.multiply(f).mod(prime), g.multiply(h).mod(prime), f.multiply(g).mod(prime), e.multiply(h).mod(prime));
   }

   public static Quadruple decodePoint(byte[] encoded) {
      // Works on a copy so that clearing the sign bit does not alter the caller's array; the top
      // bit of byte 31 is the sign of x and the remaining 255 bits are y.
      byte[] point = encoded.clone();
      boolean xSign = (point[31] & 128) != 0;
      point[31] &= 127;
      BigInteger y = decodeLittleEndian(point);
      // Rejects y ≥ p so that each point has only one accepted encoding.
      if (y.compareTo(prime) < 0) {
         BigInteger ySquared = y.multiply(y).mod(prime);
         BigInteger denominator = curveD.multiply(ySquared).add(ONE).mod(prime);
         // If d·y² + 1 ≡ 0, modInverse would throw ArithmeticException, so that case returns null
         // instead.
         if (!PatchUtils.sameValue(denominator, ZERO)) {
            BigInteger xSquared = ySquared.subtract(ONE).multiply(denominator.modInverse(prime)).mod(prime);
            // x² = (y² − 1)/(d·y² + 1); raising it to (p+3)/8 gives either a root or a root of
            // −x², and multiplying by √−1 corrects the latter.
            BigInteger x = xSquared.modPow(primePlus3Over8, prime);
            if (!PatchUtils.sameValue(x.multiply(x).mod(prime), xSquared)) {
               x = x.multiply(sqrtMinusOne).mod(prime);
            }

            // If neither candidate squares to x², y is not on the curve; x = 0 with the sign bit
            // set is also rejected because zero has no odd counterpart.
            if (PatchUtils.sameValue(x.multiply(x).mod(prime), xSquared) && (!x.equals(ZERO) || !xSign)) {
               // The sign bit selects the parity of x; p − x flips parity because p is odd.
               if (x.testBit(0) != xSign) {
                  x = prime.subtract(x);
               }

               return new Quadruple(x, y, ONE, x.multiply(y).mod(prime));
            } else {
               return null;
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   public static BigInteger decodeLittleEndian(byte[] input) {
      if (input.length != 0) {
         // Reverses the bytes so that BigInteger's big-endian magnitude constructor reads them as
         // little-endian: {0x01, 0x02} becomes 0x0201 = 513. Empty input skips the reversal and
         // yields zero.
         byte[] result = new byte[input.length];
         int i = 0;
         int last = input.length - 1;
         if (last >= 0) {
            while(true) {
               result[last - i] = input[i];
               if (i == last) {
                  break;
               }

               ++i;
            }
         }

         input = result;
      }

      return new BigInteger(1, input);
   }

   public static Quadruple scalarMultiply(Quadruple point, BigInteger scalar) {
      // Right-to-left double-and-add: at step i, point holds 2^i times the input. For scalar 5
      // (binary 101): add P, double to 2P, skip, double to 4P, add 4P, giving 5P. A zero scalar
      // has bitLength 0, so IDENTITY is returned.
      int iterations = scalar.bitLength();
      Quadruple result = IDENTITY;

      for(int i = 0; i < iterations; ++i) {
         if (scalar.testBit(i)) {
            result = pointAdd(result, point);
         }

         point = pointAdd(point, point);
      }

      return result;
   }

   static {
      // curveD = −121665 · 121666⁻¹ mod p; the final mod makes the negative product non-negative.
      curveD = BigInteger.valueOf(-121665L).multiply(BigInteger.valueOf(121666L).modInverse(prime)).mod(prime);

      // 2 is a quadratic non-residue mod p (p ≡ 5 mod 8), so 2^((p−1)/4) squares to 2^((p−1)/2) ≡
      // −1.
      sqrtMinusOne = TWO.modPow(prime.subtract(ONE).divide(BigInteger.valueOf(4L)), prime);

      // The division is exact because p + 3 is divisible by 8.
      primePlus3Over8 = prime.add(BigInteger.valueOf(3L)).divide(BigInteger.valueOf(8L));

      // Neutral element (0, 1), with Z = 1 and T = 0.
      IDENTITY = new Quadruple(ZERO, ONE, ONE, ZERO);
      byte[] basePointEncoded = new byte[32];

      for (int i = 0; i < 32; i++) {
         basePointEncoded[i] = (byte)102;
      }

      basePointEncoded[0] = (byte)88;
      // This decode needs curveD, sqrtMinusOne and primePlus3Over8 to be assigned first; moving it
      // above them would hand decodePoint null constants.
      BASE = decodePoint(basePointEncoded);
   }
}
