package unnamed;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Edwards25519 arithmetic in extended coordinates. Quadruple holds X, Y, Z, T in first through
 * fourth, with x = X/Z, y = Y/Z and T = XY/Z.
 */
public abstract class Curve25519Math {
   public static final BigInteger ZERO = BigInteger.ZERO;
   public static final BigInteger ONE = BigInteger.ONE;
   public static final BigInteger TWO = BigInteger.valueOf(2L);
   public static final BigInteger prime = Curve25519Math.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19L));
   public static final BigInteger order = Curve25519Math.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
   public static final BigInteger curveD;
   public static final BigInteger sqrtMinusOne;
   public static final BigInteger primePlus3Over8;
   public static final Quadruple IDENTITY;
   public static final Quadruple BASE;

   /**
    * This is a unified addition, so the same formula doubles a point. Differences may go negative,
    * but BigInteger.mod keeps each result in [0, prime).
    */
   public static Quadruple pointAdd(Quadruple p1, Quadruple p2) {
      BigInteger sumXTerm = (BigInteger)p1.second;
      BigInteger sumYTerm = (BigInteger)p1.first;
      BigInteger productTerm = sumXTerm.subtract(sumYTerm);
      BigInteger minusYTerm = (BigInteger)p2.second;
      BigInteger productTermPrime = minusYTerm.subtract((BigInteger)p2.first);
      BigInteger minusYTermProduct = productTerm.multiply(productTermPrime);
      BigInteger scaled3value = minusYTermProduct.mod(prime);
      BigInteger sumXTerm1 = (BigInteger)p1.second;
      BigInteger sumYTerm1 = (BigInteger)p1.first;
      BigInteger sumXTerm1Prime = sumXTerm1.add(sumYTerm1);
      BigInteger sumYTerm2 = (BigInteger)p2.second;
      BigInteger sumYTermProduct = sumXTerm1Prime.multiply(sumYTerm2.add((BigInteger)p2.first));
      BigInteger scaled2value = sumYTermProduct.mod(prime);
      BigInteger sumYTerm3 = TWO.multiply(curveD).multiply((BigInteger)p1.fourth).multiply((BigInteger)p2.fourth);
      BigInteger scaledValue = sumYTerm3.mod(prime);
      BigInteger sumYTerm4 = TWO.multiply((BigInteger)p1.third).multiply((BigInteger)p2.third);
      BigInteger plusValue = sumYTerm4.mod(prime);
      BigInteger plusEValue = scaled2value.subtract(scaled3value);
      BigInteger plusGValue = plusValue.subtract(scaledValue);
      BigInteger plusHValue = plusValue.add(scaledValue);
      BigInteger plusFValue = scaled2value.add(scaled3value);
      BigInteger minusXEValue = plusEValue.multiply(plusGValue).mod(prime);
      Objects.requireNonNull(minusXEValue);
      BigInteger minusYFValue = plusHValue.multiply(plusFValue).mod(prime);
      Objects.requireNonNull(minusYFValue);
      BigInteger minusZGValue = plusGValue.multiply(plusHValue).mod(prime);
      Objects.requireNonNull(minusZGValue);
      BigInteger minusTHValue = plusEValue.multiply(plusFValue).mod(prime);
      Objects.requireNonNull(minusTHValue);
      return new Quadruple(minusXEValue, minusYFValue, minusZGValue, minusTHValue);
   }

   /**
    * Expects a 32-byte encoding, which is cloned so the caller's array stays untouched. Returns
    * null when y is at least prime, when x has no square root, or when x is 0 with the sign bit
    * set.
    */
   public static Quadruple decodePoint(byte[] encoded) {
      byte[] point = (byte[])encoded.clone();
      // Bit 255 carries the sign (low bit) of x and is cleared before y is read.
      boolean lastByteValue = (point[31] & 255 & 128) != 0;
      byte secondLastByteValue = (byte)(point[31] & -129);
      point[31] = secondLastByteValue;
      BigInteger longValue = decodeLittleEndian(point);
      if (longValue.compareTo(prime) < 0) {
         BigInteger value = longValue.multiply(longValue).mod(prime);
         BigInteger scaledYValue = curveD.multiply(value);
         BigInteger scaledYValuePrime = scaledYValue.add(ONE).mod(prime);
         if (!PatchUtils.sameValue(scaledYValuePrime, ZERO)) {
            // This is the candidate x squared: (y² − 1) / (d·y² + 1).
            BigInteger scaledZValue = value.subtract(ONE).multiply(scaledYValuePrime.modInverse(prime)).mod(prime);
            // u^((p+3)/8) gives a square root of u or of −u. In the second case, multiplying by
            // sqrt(−1) corrects it.
            BigInteger scaledXValue = scaledZValue.modPow(primePlus3Over8, prime);
            BigInteger scaledObjValue = scaledXValue.multiply(scaledXValue).mod(prime);
            if (!PatchUtils.sameValue(scaledObjValue, scaledZValue)) {
               scaledXValue = scaledXValue.multiply(sqrtMinusOne).mod(prime);
            }

            BigInteger scaledZObjValue = scaledXValue.multiply(scaledXValue).mod(prime);
            if (PatchUtils.sameValue(scaledZObjValue, scaledZValue) && (!scaledXValue.equals(ZERO) || !lastByteValue)) {
               // The root whose parity matches the sign bit is chosen.
               if (scaledXValue.testBit(0) != lastByteValue) {
                  scaledXValue = prime.subtract(scaledXValue);
               }

               BigInteger xObjValue = scaledXValue;
               BigInteger yObjValue = longValue;
               BigInteger zObjValue = ONE;
               BigInteger tObjValue = scaledXValue.multiply(longValue).mod(prime);
               Objects.requireNonNull(xObjValue);
               Objects.requireNonNull(zObjValue);
               Objects.requireNonNull(tObjValue);
               return new Quadruple(xObjValue, yObjValue, zObjValue, tObjValue);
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

   /**
    * Reads bytes as an unsigned little-endian number; for example, {0x01, 0x02} gives 513. Empty
    * input gives zero.
    */
   public static BigInteger decodeLittleEndian(byte[] input) {
      if (input.length != 0) {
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

      BigInteger value = new BigInteger(1, input);

      return value;
   }

   /**
    * Double-and-add from the lowest bit upward. A zero scalar returns IDENTITY.
    */
   public static Quadruple scalarMultiply(Quadruple point, BigInteger scalar) {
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
      // d = −121665 / 121666 mod prime.
      curveD = BigInteger.valueOf(-121665L).multiply(BigInteger.valueOf(121666L).modInverse(prime)).mod(prime);

      // 2^((p−1)/4) squares to −1 mod prime. decodePoint uses it to correct a wrong root.
      sqrtMinusOne = TWO.modPow(prime.subtract(ONE).divide(BigInteger.valueOf(4L)), prime);

      primePlus3Over8 = prime.add(BigInteger.valueOf(3L)).divide(BigInteger.valueOf(8L));

      IDENTITY = new Quadruple(ZERO, ONE, ONE, ZERO);
      // This is the standard Ed25519 base point encoding: 0x58 followed by 31 bytes of 0x66.
      byte[] basePointEncoded = new byte[32];

      for (int i = 0; i < 32; i++) {
         basePointEncoded[i] = (byte)102;
      }

      basePointEncoded[0] = (byte)88;
      BASE = decodePoint(basePointEncoded);
   }
}
