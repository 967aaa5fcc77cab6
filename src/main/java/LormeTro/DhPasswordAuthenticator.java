/*
 * Authenticates a DRDA connection by running a Diffie-Hellman exchange over a fixed 64-byte
 * modulus and base, then sending the user and password encrypted under a key derived from the
 * shared secret. authenticate sends the client public value in a first request and reads the
 * replies that carry its correlation id. On a security reply it takes the server's value and salt,
 * derives a 32-byte key, encrypts both credentials and sends them in a second request, whose
 * replies are read the same way. The digest, random source and cipher are created on first use and
 * kept by the instance. Any other reply goes to DrdaProtocol.handleReply, and collected error text
 * becomes a DrdaException.
 */
package LormeTro;

import java.math.BigInteger;

public class DhPasswordAuthenticator implements DrdaAuthenticator
{

    static int keyBits = 64;

    /**
     * Read as an unsigned big-endian modulus in authenticate.
     */
    static byte[] modulusBytes = { -14, 79, 99, 21, 14, -86, -105, -52, -25, -113, 87, 16, -60, 95, -81, -66, -73, 28, -10, -88,
                                 114, 79, 99, 20, 14, -86, -105, -52, -25, -113, 87, 16, -60, 95, -81, -66, -73, 28, -10, -88,
                                 114, 79, 99, 19, 8, -29, 43, 38, -22, 21, -108, -120, -100, -69, -4, -111, -10, -33, 117, 36, 53,
                                 46, -7, 121  }; //64 bytes

    /**
     * Every public value and shared secret is brought to this length by toFixedLength, and
     * deriveKey reads two 32-byte halves of it.
     */
    static int keyByteLength = 64;

    static byte[] baseBytes = { -24, -50, -98, 8, 68, -58, 122, 0, -97, -73, -124, 60, -39, 69, -96, 88, -109, 93, -91, 27, 2, -118,
                             73, -27, -87, 31, -125, 27, 120, 54, 68, -111, -51, 14, 10, -113, 114, 52, 93, -8, 7, 105, 84, -103, 38,
                             -3, 22, -20, -42, -10, -123, -108, -127, 100, 124, -87, -17, -78, -70, -84, 123, -64, -102, -110 }; //64 bytes

    /**
     * Exact bit length required of the private exponent, so choosePrivateKey only accepts values
     * with the top bit set.
     */
    static int randomBits = 512;


    private final String database;
    private final String user;
    private final String password;
    /**
     * The digest, random and cipher fields start null and are created lazily by deriveKey,
     * choosePrivateKey and encryptToken.
     */
    private Sha256Digest digest;
    private RandomByteSource random;
    private AesCipher cipher;

    public DhPasswordAuthenticator(String database, String user, String password) {
        this.database = database;
        this.user = user;
        this.password = password;
    }

    @Override
    public void authenticate(
            DrdaOutput output,
            ResponseStream reader,
            DrdaCorrelator correlator,
            LogWriter log) throws Exception
    {
        // Validation runs before any request is started, so missing input fails without writing to
        // the output.
        checkCredentials();
        // Signum 1 makes negative bytes in the arrays count as unsigned, keeping p and g positive.
        BigInteger p = new BigInteger(1, modulusBytes);
        BigInteger g = new BigInteger(1, baseBytes);
        BigInteger privateKey = choosePrivateKey(g);
        BigInteger publicKey = g.modPow(privateKey, p);
        // Taken before the request so the reply loop below can keep only objects answering this
        // request.
        int correlationId = output.nextCorrelationId();
        DssRequest request = output.beginRequest((byte) 1, 4205);
        SecurityCheckCommand sec = new SecurityCheckCommand();
        sec.securityMechanism = 9;
        sec.databaseName = database; //remote database name
        // toByteArray may give a leading zero sign byte or fewer than 64 bytes, so the token is
        // normalized to 64.
        sec.securityToken = toFixedLength(publicKey.toByteArray());
        sec.encryptionAlgorithm = 2;
        request.write(sec);
        output.endRequest();
        output.flush();
        output.readReplies(correlator, reader);
        // Stops at the first object with a different correlation id or when the stream is
        // exhausted.
        while (reader.hasNext() && reader.getCorrelationId() == correlationId) {
            DdmObject obj = reader.next();
            if (obj.getCodePoint() == 5292) { //security reply
                SecurityReply securityReply = new SecurityReply();
                obj.readSecurityReply(securityReply);
                DrdaProtocol.logValue(securityReply.message, log);
                // The 16 bytes at offset 24 of the server token become the IV, so a token shorter
                // than 40 bytes makes arraycopy throw.
                byte[] salt = new byte[16];
                System.arraycopy(securityReply.securityToken, 24, salt, 0, salt.length);
                // The whole server token, not just the salt range, is taken as the server public
                // value.
                BigInteger serverPublic = new BigInteger(1, securityReply.securityToken);
                BigInteger sharedKey = serverPublic.modPow(privateKey, p);
                // deriveKey reads bytes 0 to 63, so the shared secret is padded or stripped to
                // exactly 64 bytes first.
                byte[] derivedKey = deriveKey(toFixedLength(sharedKey.toByteArray()));
                // User and password are encrypted separately under the same key and IV.
                byte[] encryptedUser = encryptToken(derivedKey, salt, request.encode(user));
                byte[] encryptedPassword = encryptToken(derivedKey, salt, request.encode(password));
                output.reset();
                output.clear();
                int secondCorrelationId = output.nextCorrelationId();
                // The request variable is replaced, so the first request is no longer referenced
                // after this point.
                request = output.beginRequest((byte) 1, 4206);
                request.writeSecurityCheck(database, encryptedUser, encryptedPassword);
                output.endRequest();
                output.flush();
                output.readReplies(correlator, reader.reset());
                while (reader.hasNext() && reader.getCorrelationId() == secondCorrelationId) {
                    obj = reader.next();
                    // Access replies are only logged, while any other object may throw below.
                    if (obj.getCodePoint() == 4633) {
                        AccessReply accessReply = new AccessReply();
                        obj.readAccessReply(accessReply);
                        DrdaProtocol.logValue(accessReply.status, log);
                        DrdaProtocol.logValue(accessReply.message, log);
                    } else {
                        // Errors are collected per object, so the first object that yields any
                        // error text stops authentication.
                        StringBuilder errors = new StringBuilder();
                        DrdaProtocol.handleReply(obj, log, errors);
                        if (errors.length() > 0) {
                            throw new DrdaException("DRDA", errors.toString());
                        }
                    }
                }
            } else {
                StringBuilder errors = new StringBuilder();
                DrdaProtocol.handleReply(obj, log, errors);
                if (errors.length() > 0) {
                    throw new DrdaException("DRDA", errors.toString());
                }
            }
        }
        // Runs after both reply loops, including when no security reply arrived.
        output.clear();
    }



    @Override
    public void processReply(ResponseStream reader, LogWriter log) throws Exception {

    }

    //random number between 0 and 2^numBits-1
    private BigInteger generateRandom(int numBits, RandomByteSource random) {
        if (numBits < 0)
            throw new IllegalArgumentException("numBits must be non-negative");
        // Rounds up to whole bytes, for example 12 bits needs 2 bytes.
        int numBytes = (numBits+7)/8; // Number of bytes to generate
        if (numBytes == 0)
            return new BigInteger(1, new byte[0]);
        random.setLength(numBytes);
        random.generate();
        byte[] randomBytes = random.getBytes();
        // Clears the surplus high bits of the first byte, for example 12 bits gives 16 - 12 = 4
        // surplus and mask (1 << 4) - 1 = 15, while 512 bits gives mask 255 and no change.
        randomBytes[0] &= (byte)((1 << (8-(numBytes*8-numBits))) - 1);
        return new BigInteger(1, randomBytes);
    }

    private byte[] encryptToken(byte[] key, byte[] iv, byte[] plaintext) {
        if (cipher == null) {
            cipher = new AesCipher();
        }
        // Key and IV are set on every call, so the reused cipher carries no setting from the
        // previous token.
        cipher.setKey(key);
        cipher.setIv(iv);
        cipher.setMode(0);
        cipher.setPadding(0);
        cipher.setInput(plaintext);
        cipher.encrypt();
        return cipher.getResult();
    }

    //private exponent
    private BigInteger choosePrivateKey(BigInteger base) {
        if (random == null) {
            random = new RandomByteSource();
        }
        // The upper bound is computed from the base passed in.
        BigInteger pMinusTwo = base.subtract(BigInteger.valueOf(2));
        BigInteger privateKey;
        // Redraws until the value is at least 1, no greater than the bound and exactly randomBits
        // long, so a candidate with a zero top bit is discarded.
        do {
            privateKey = generateRandom(randomBits, random);
        } while (privateKey.compareTo(BigInteger.ONE) < 0 || privateKey.compareTo(pMinusTwo) > 0
                || privateKey.bitLength() != randomBits);
        return privateKey;
    }

    /**
     * Key bytes 0 to 11 come from hash0[0..12), bytes 12 to 19 are hash0[12..20) XOR hash1[0..8),
     * and bytes 20 to 31 are hash1[8..20), where hash0 and hash1 are SHA-256 of the first and
     * second 32 bytes of the secret.
     */
    private byte[] deriveKey(byte[] sharedKey) throws Exception {
        // Mode and output encoding are set only once, when the digest is first created.
        if (digest == null) {
            digest = new Sha256Digest();
            digest.setMode(0);
            digest.setOutputEncoded(false);
        }
        byte[] key = new byte[32];
        byte[] buffer0 = new byte[32];
        System.arraycopy(sharedKey, 0, buffer0, 0, 32);
        digest.setInput(buffer0);
        digest.compute();
        byte[] hash0 = digest.getResult();
        System.arraycopy(hash0, 0, key, 0, 12);
        byte[] hash04 = new byte[8];
        System.arraycopy(hash0, 12, hash04, 0, 8);
        byte[] buffer1 = new byte[32];
        System.arraycopy(sharedKey, 32, buffer1, 0, 32);
        digest.setInput(buffer1);
        digest.compute();
        byte[] hash1 = digest.getResult();
        System.arraycopy(hash1, 8, key, 20, 12);
        byte[] hash20 = new byte[8];
        System.arraycopy(hash1, 0, hash20, 0, 8);
        byte[] xorBlock = new byte[8];
        for (int i = 0; i < 8; i++) {
            xorBlock[i] = (byte)(hash04[i] ^ hash20[i]);
        }
        System.arraycopy(xorBlock, 0, key, 12, 8);
        return key;
    }

    //strip a leading sign byte or left-pad with zeros to 64 bytes
    private byte[] toFixedLength(byte[] array) {
        byte[] result;
        // A 65-byte array with a zero first byte loses that byte and becomes 64.
        if (array.length == keyByteLength+1 && array[0] == 0) { //remove sign bit
            result = new byte[keyByteLength];
            for (int i=0; i < result.length; i++) {
                result[i] = array[i+1];
            }
        } else if (array.length >= keyByteLength) {
            result = array;
        } else {
            result = new byte[keyByteLength];
            int k = 0;
            // After this loop k is the pad count, for example a 62-byte array gets k = 2 zero
            // bytes and then its bytes at positions 2 to 63.
            for (int i=0; i < keyByteLength-array.length; i++) {
                result[i] = 0;
                k = i + 1;
            }
            for (int i = k; i < result.length; i++) {
                result[i] = array[i-k];
            }
        }
        return result;
    }

    private void checkCredentials() throws DrdaException {
        // The password is not checked here.
        if (TextUtil.isNullOrEmpty(user)) {
            throw new DrdaException("DRDA", "User must be specified.");
        }
        if (TextUtil.isNullOrEmpty(database)) {
            throw new DrdaException("DRDA", "Database must be specified.");
        }
    }



}
