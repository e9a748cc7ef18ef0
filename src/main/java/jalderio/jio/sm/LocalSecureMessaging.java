/*
 * Runs the host side of a smart-card secure-messaging session built on Triple DES, single-DES MAC
 * chaining and SHA-1. pkiMutualAuthentication derives two card keys from scrambled master keys and
 * the card serial, draws fresh random values, and returns a 72-byte encrypted cryptogram followed
 * by its MAC. pkiGenerateSessionKeys then checks the card's reply and decrypts it. It hashes the
 * XOR of both sides' 32-byte randoms into session encryption and MAC keys, and builds a starting
 * ICV. pkiBuildSMCommand wraps each later command APDU with encrypted data and a MAC. The public
 * methods share state only through instance fields, so they must run in that order on one
 * instance, and the ICV changes with every wrapped command.
 */
package jalderio.jio.sm;

import jalderio.ae.exceptions.MiddlewareException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds one session's keys and randoms in mutable fields, so each card session needs its own
 * instance or a fresh pkiMutualAuthentication.
 */
public class LocalSecureMessaging {

    public LocalSecureMessaging()
    {
        // IFDSN is the 8-byte value placed at offset 8 of the cryptogram; only its last two bytes
        // are set and the first six stay zero.
        IFDSN = new byte[8];
        IFDSN[6] = (byte) 0x33;
        IFDSN[7] = (byte) 0x4D;

        // Master MAC key kept in scrambled form; unscramble recovers the 16-byte key each time
        // pkiMutualAuthentication runs.
        MKmac_s = new byte[]
                {
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, 0x00
                };

        // Master authentication key, stored scrambled in the same way as MKmac_s.
        MKauth_s = new byte[]
                {
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, 0x00
                };

        // Placeholders until pkiMutualAuthentication replaces them with the diversified keys.
        Kauth = new byte[16];
        Kmac = new byte[16];
        // These stay null until the handshake runs. pkiBuildSMCommand dereferences the session
        // fields, so it needs a successful pkiGenerateSessionKeys first.
        TRND = null;
        Kenc_session = null;
        Kmac_session = null;
        ICV_session = null;
    }

    /**
     * Terminal random, replaced by 8 fresh bytes in generatePKICryptogram; its bytes 4..7 later
     * become the right half of the session ICV.
     */
    private byte [] IFDRND = new byte[8];
    private byte [] IFDSN;
    private byte [] MKmac_s;
    private byte [] MKauth_s;
    private byte [] Kauth;
    private byte [] Kmac;
    /**
     * 32 random bytes drawn in pkiMutualAuthentication and kept so pkiGenerateSessionKeys can XOR
     * them with the card's random.
     */
    private byte [] TRND;
    /**
     * Set from 20-byte SHA-1 digests; only the first 16 bytes of each are read, as two 8-byte key
     * halves.
     */
    private byte [] Kenc_session;
    private byte [] Kmac_session;
    /**
     * Mutated in place: its last byte is incremented before each command MAC.
     */
    private byte [] ICV_session;

    /**
     * Performs verifyMAC and Generate session keys
     * Exceptions are caught
     * @param CardCryptogram
     * @return success/failure string
     * @throws jalderio.ae.exceptions.MiddlewareException
     */
    public byte[] pkiGenerateSessionKeys(byte[] CardCryptogram) throws MiddlewareException
    {
        try
        {
            /*
             *1-	IF ( verifyMAC(CardCryptogram, ICV) ) ( Use same ICV when sending commands)
             *2-	Kauth_session = SHA1((RND_CARD XOR TRND) || 00000001)
             *3-	Kmac_session = SHA1((RND_CARD XOR TRND) || 00000002)
             */

            byte [] icv = new byte[8] ;
            // The reply must hold at least 72 bytes: a 64-byte cryptogram, then its 8-byte MAC.
            // computeMAC only reads icv, so the same fresh array then serves as the decryption IV
            // below.
            boolean verified = verifyMAC(CardCryptogram, icv);
            if(verified != true)
            {
                System.out.println("Verify Mac Failed");
                // A MAC mismatch yields null rather than an exception, so callers must check for
                // null.
                return null;
            }

            /* Extracting Kauthl and Kauthr */
            byte [] Kauthl = new byte[8];
            byte [] Kauthr = new byte[8];
            System.arraycopy(Kauth, 0, Kauthl, 0, 8);
            System.arraycopy(Kauth, 8, Kauthr, 0, 8);

            // Kauth is the diversified key set by pkiMutualAuthentication, used as two-key Triple
            // DES in K1-K2-K1 order.
            SecretKey lrlKey = getLRLKey(Kauthl,Kauthr);

            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(icv);
            cipher.init(Cipher.DECRYPT_MODE, lrlKey, iv);
            // NoPadding requires the reply length to be a multiple of 8, otherwise
            // IllegalBlockSizeException is caught below and null is returned.
            byte [] DecryptedCryptogram = cipher.doFinal(CardCryptogram);

            byte [] CRND = new byte[32];
            // Plaintext bytes 32..63 are taken as the card's 32-byte random, so the plaintext must
            // be at least 64 bytes.
            System.arraycopy(DecryptedCryptogram, 32, CRND, 0, 32);

            //Calculate D = RNDCARD XOR TRND
            byte [] D = new byte[36];
            // D holds the 32-byte XOR followed by a 4-byte big-endian counter. Reusing D with
            // counter 1 and then 2 gives two distinct digests from one shared secret.
            for(int Cpt = 0; Cpt < 32; Cpt++)
            {
                D[Cpt] = (byte) (TRND[Cpt] ^ CRND[Cpt]);
            }

            D[32] = (byte) 0;
            D[33] = (byte) 0;
            D[34] = (byte) 0;
            D[35] = (byte) 1;
            // SHA1 returns 20 bytes, or null if the algorithm is unavailable.
            byte [] KskAUTH = SHA1(D);

            D[35] = (byte) 2;
            byte [] KskMAC = SHA1(D);

            //Reinitialize ICV for Session
            byte [] ICV = new byte[8];
            // ICV is plaintext bytes 4..7 followed by IFDRND bytes 4..7. For example, AA BB CC DD
            // and 11 22 33 44 give AA BB CC DD 11 22 33 44.
            for(int Cpt = 0; Cpt < 4; Cpt++)
            {
                ICV[Cpt] = DecryptedCryptogram[Cpt + 4];
                ICV[Cpt + 4] = IFDRND[Cpt + 4];
            }

            // The session fields are written only after every step succeeds, so a failure leaves
            // any earlier session values in place.
            Kenc_session = KskAUTH;
            Kmac_session = KskMAC;
            ICV_session = ICV;
            // The returned bytes are only a marker: any non-null result means success.
            return "Success".getBytes();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            // Checked crypto failures are printed and fall through to the final return null.
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Performs Secure SM message to be sent
     * Exceptions are caught
     * @param APDU_Command
     * @return
     * @throws jalderio.ae.exceptions.MiddlewareException
     */
    public byte[] pkiBuildSMCommand(byte[] APDU_Command) throws MiddlewareException
    {
        try
        {
            // IV for data encryption; the encryption does not chain from ICV_session, only the MAC
            // does.
            byte [] Block0 = new byte[8];

            // Working buffers. The result is copied out of pbSend at the end, trimmed to cbSend
            // bytes.
            byte[] pbSend = new byte[1024];
            byte[] pbData = new byte[1024];
            byte[] pbCryp = null;
            int cbSend = 0;


            //check if command class is SM command class
            if((APDU_Command[0] & 0x04) > 0)
            {
                // CLA bit 0x04 marks the command for secure messaging; other commands pass through
                // unchanged in the else branch. Lc is read from byte 4 as unsigned, and the APDU
                // must hold at least 5 + Lc bytes.
                int Lc = APDU_Command[4] & 0xFF; //data length, 0 to 255
                //instructions other than 0x2A and 0x46 get their data encrypted
                if((APDU_Command[1] != 0x2A) && (APDU_Command[1] != 0x46))
                {
                    /*
                     *1-	pbData = CMD(CurrentAPDU). Get pbData out of the APDU
                     *2-	pbData = pbData | 0x80 (padding)
                     *3-	nSize = pbData.len+Paddings
                     *4-	pbData = DES3(IV, KENC_SESS_AUTH, pbData, ENCRYPT)
                     *5-	pbData = 0x87 || (pbData.len+1) || IMB || pbData
                     *6-	pbData = CURRENT CLA || INS || P1 || P2 || Length || pbData
                     */
                    //arraycopy (serves smart copy functionality) is copying source array into destination array
                    System.arraycopy(APDU_Command, 5, pbData, 0, Lc);

                    // A 0x80 marker follows the data. pbData is freshly allocated and zero-filled,
                    // so the zero padding after the marker is already present.
                    pbData[Lc] = (byte) 0x80;
                    //calculate data size + padding
                    if(((Lc + 1 ) % 8) == 0)
                    {
                        cbSend = Lc + 1;  // Lc + 1
                    }
                    else
                    {
                        // Rounds Lc + 1 up to a multiple of 8. For example, Lc = 7 gives 8, Lc = 5
                        // gives 6 rounded to 8, and Lc = 8 gives 9 rounded to 16.
                        cbSend = (Lc+1) + (8 - ((Lc+1) % 8));  //get size of data and add padding
                    }
                    byte[] pbDataEnc = new byte[cbSend];
                    System.arraycopy(pbData, 0, pbDataEnc, 0, cbSend);



                    byte[] Kencl = new byte[8];
                    byte[] Kencr = new byte[8];

                    // Kenc_session must have been set by pkiGenerateSessionKeys; its first 16 of
                    // 20 bytes form the two-key Triple DES key.
                    System.arraycopy(Kenc_session, 0, Kencl, 0, 8);
                    System.arraycopy(Kenc_session, 8, Kencr, 0, 8);

                    SecretKey lrlKey = getLRLKey(Kencl,Kencr);

                    Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
                    IvParameterSpec iv = new IvParameterSpec(Block0);
                    cipher.init(Cipher.ENCRYPT_MODE, lrlKey, iv);

                    // The input is already block aligned, so the ciphertext is exactly cbSend
                    // bytes.
                    pbCryp = cipher.doFinal(pbDataEnc);

                    //build the APDU going to the tag
                    System.arraycopy(APDU_Command,0, pbSend, 0, 4);
                    // Data field layout: tag 0x87, then a length covering the 0x01 indicator plus
                    // the ciphertext, then the 0x01 byte, then the ciphertext at offset 8. Byte 4
                    // is left for Lc and filled after the MAC.
                    pbSend[5] = (byte)0x87;
                    pbSend[6] = (byte)(cbSend + 1);
                    pbSend[7] = (byte)0x01;
                    System.arraycopy(pbCryp, 0, pbSend, 8, cbSend);

                    // cbSend now counts the whole data field from offset 5, that is tag, length,
                    // indicator and ciphertext; for example 8 + 3 = 11.
                    cbSend += 3;
                }
                else
                {
                    //do not encrypt
                    System.arraycopy(APDU_Command, 0, pbSend, 0, 4);

                    //get actual data length
                    cbSend = Lc;
                    // With Lc = 0 no 0x81 object is added and cbSend stays 0, so only the header
                    // is MACed.
                    if(cbSend > 0)
                    {
                        //insert 81 tag
                        pbSend[5] = (byte) (0x81);
                        pbSend[6] = (byte) (cbSend); //insert actual data length
                        System.arraycopy(APDU_Command, 5, pbSend, 7, cbSend); //copy data to new location in
                        // For example, Lc = 4 gives a 6-byte field: 81 04 followed by the four
                        // data bytes.
                        cbSend = cbSend + 2; //update data length so it accounts the 81 Tag
                    }
                }

                /*1-	pbHeader = CurrentSelfGeneratedAPDU.Header
                 *2-	pbHeader = pbHeader || 0x800000
                 *3-	nSize = 4+Paddings
                 *4-	pbHeader = pbHeader || pbData || padding
                 *5-	CMAC = computeMAC(pbHeader, KMAC_SESS, ICV_SESS)
                 *6-	FINALLY pbData = CLA || INS || P1 || P2 || Length || pbData || 0x8E || LengthOfCMAC || CMAC   */

                System.arraycopy(pbSend,0, pbData,0, 4);

                // With a data field, the 4-byte header is padded to a full block with 80 00 00 00,
                // and the data field is copied in starting at offset 8.
                if (cbSend > 0)
                {
                    byte [] header = new byte[4];
                    header[0] = (byte) 0x80;
                    System.arraycopy(header, 0, pbData, 4, 4);
                    System.arraycopy(pbSend, 5, pbData, 8, cbSend);
                }

                //Add Paddings
                int nSize = cbSend + ((cbSend > 0) ? 8 : 4);
                // addPadding appends 0x80 and zeros up to the next multiple of 8. For example, an
                // 11-byte data field gives nSize 19 and 24 padded bytes, and a bare header goes
                // from 4 to 8.
                byte [] Padded_pbData = addPadding(pbData,nSize);
                nSize = Padded_pbData.length;  //Total size

                // Bumping the ICV's last byte before each MAC makes it act as a send counter. It
                // wraps from 0xFF to 0x00 without carrying into byte 6, and the change stays in
                // the field for the next call.
                ICV_session[7] = (byte) (ICV_session[7] + 1);
                byte [] MAC = computeMAC(Padded_pbData, Kmac_session, ICV_session);
                // Lc covers the data field plus the 10-byte 8E 08 MAC object; for example 11 + 10
                // = 21.
                pbSend[4] = (byte) (cbSend + 10); //Increase Lc by 10
                System.arraycopy(new byte[]{(byte) 0x8E, (byte) 0x08}, 0, pbSend, cbSend + 5, 2); //8e08
                System.arraycopy(MAC, 0, pbSend, cbSend + 7, 8); //mac added

                // The total is the 5-byte header including Lc, plus the data field, plus the MAC
                // object; for example 5 + 11 + 10 = 26. No Le byte is appended.
                cbSend = 5 + cbSend + 10;
            }
            else
            {
                //this is not SM APDU
                System.arraycopy(APDU_Command, 0,pbSend, 0, APDU_Command.length);
                // A non-SM command comes back as an unchanged copy.
                cbSend = APDU_Command.length;
            }

            byte [] SM_APDU = new byte[cbSend];
            System.arraycopy(pbSend, 0 , SM_APDU, 0, cbSend);

            return SM_APDU;

        }
        catch (NoSuchAlgorithmException ex)
        {
            // Checked crypto failures are printed and end in return null.
            ex.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Performs mutual authentication
     * @param CSN
     * @param RNDICC
     * @param SNICC
     * @return
     * @throws jalderio.ae.exceptions.MiddlewareException
     */

    public byte [] pkiMutualAuthentication(byte [] CSN, byte [] RNDICC, byte [] SNICC) throws MiddlewareException
    {

        // Halves of the two master keys, each pair used as two-key Triple DES.
        byte [] MKauthl = new byte[8];
        byte [] MKauthr = new byte[8];
        byte [] MKmacl = new byte[8];
        byte [] MKmacr = new byte[8];

        try
        {
            // Unscramble MKey
            byte [] MKauth = unscramble(MKauth_s);
            // unscramble returns new arrays and leaves the stored scrambled fields untouched; on
            // success these plain copies are zeroed before returning.
            byte [] MKmac = unscramble(MKmac_s);

            System.arraycopy(MKauth, 0, MKauthl, 0, 8);
            System.arraycopy(MKauth, 8, MKauthr, 0, 8);
            System.arraycopy(MKmac, 0, MKmacl, 0, 8);
            System.arraycopy(MKmac, 8, MKmacr, 0, 8);

            //Generate Diversified Kauth (if Generation Failed throw)
            Kauth = generateDiversifiedKey(CSN,MKauthl,MKauthr);

            // generateDiversifiedKey returns null when it caught a crypto error, so null here
            // means the key could not be built.
            if(Kauth==null)
            {
                System.out.println("Error occured when diversifying Auth Key");
                throw new MiddlewareException("Error occured when diversifying Auth Key");
            }

            // Kmac is diversified from the serial in reverse byte order, for example 01..08
            // becomes 08..01. CSN must therefore be at least 8 bytes.
            byte [] RCSN = new byte[8];
            for(int i = 0; i < 8; i++)
            {
                RCSN[i] = CSN[7 - i];
            }

            //Generate Diversified Kmac (if Generation Failed throw)
            Kmac = generateDiversifiedKey(RCSN,MKmacl,MKmacr);

            if(Kmac==null)
            {
                System.out.println("Error occured when diversifying Mac Keys");
                throw new MiddlewareException("Error occured when diversifying Mac Keys");
            }

            //Generate TRND ( Truly Random Number )
            TRND = SecureRandom.getSeed(32);

            //Generate Cryptogram using RNDCARD, SNCARD, IFDSN and other random number
            byte [] Cryptogram = generatePKICryptogram(SNICC, RNDICC, TRND, Kauth, Kmac);

            // generatePKICryptogram also replaces IFDRND, so these 64 bytes combine both fresh
            // randoms, the card's random and both serial numbers.
            if(Cryptogram==null)
            {
                System.out.println("Error Cryptogram is NULL");
                throw new MiddlewareException("Error Cryptogram is NULL");
            }

            //Calculate Mac with a zero ICV ( Initial Value )
            byte [] Padding= new byte[]{(byte) 0x80,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
            // The cryptogram is 64 bytes here, so Padded is 72 bytes and the MAC runs over nine
            // blocks. The copies below assume exactly 64 bytes.
            byte [] Padded = new byte[Cryptogram.length + Padding.length];

            //Create a padded buffer for Computing MAC
            System.arraycopy(Cryptogram, 0, Padded, 0, 64);
            System.arraycopy(Padding, 0, Padded, 64, 8);
            // A fresh zero ICV starts this MAC; verifyMAC starts from the same value when it
            // checks the card's reply.
            byte [] ICV = new byte[8];
            byte [] Mac = computeMAC(Padded, Kmac, ICV );

            if(Mac==null)
            {
                System.out.println("Error Mac is NULL");
                throw new MiddlewareException("Error Mac is NULL");
            }

            // The result is 64 + 8 = 72 bytes, the same shape verifyMAC expects back from the
            // card.
            byte [] CryptogramAndMac = new byte[Cryptogram.length + Mac.length];
            System.arraycopy(Cryptogram, 0, CryptogramAndMac, 0, Cryptogram.length );
            System.arraycopy(Mac, 0, CryptogramAndMac, Cryptogram.length, Mac.length );

            //Zeroize the buffers
            Arrays.fill(MKauth, (byte) 0);
            Arrays.fill(MKmac, (byte) 0);

            return CryptogramAndMac;

        }
        catch (Exception ex)
        {
            // Every failure reaches the caller wrapped in a new MiddlewareException, including the
            // MiddlewareExceptions thrown above.
            ex.printStackTrace();
            throw new MiddlewareException(ex);
        }
    }

    /**
     * Chains 8-byte blocks with single DES under the left key half, then decrypts under the right
     * half and encrypts under the left. Unlike plain CBC, the ICV is first encrypted and used as
     * the chaining start. Only whole blocks are processed (padded.length / 8), so callers pad
     * first. Returns null after printing if a crypto exception occurs.
     */
    private byte[] computeMAC(byte [] padded, byte [] Kmac, byte [] ICV )
    {
        //Extract Kmacl & Kmacr
        byte [] Kmacl = new byte[8];
        byte [] Kmacr = new byte[8];
        System.arraycopy(Kmac, 0, Kmacl, 0, 8);
        System.arraycopy(Kmac, 8, Kmacr, 0, 8);

        Cipher cipher;
        try
        {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            SecretKey Ks1 = getDESKey(Kmacl);
            SecretKey Ks2 = getDESKey(Kmacr);
            byte [] Mac = new byte[8];
            byte [] XX = new byte[8];
            byte [] YY = new byte[8];
            byte [] Crypto = new byte[8];

            // The ICV is copied, so the caller's array is never changed here.
            System.arraycopy(ICV, 0, Crypto, 0, 8);

            cipher.init(Cipher.ENCRYPT_MODE, Ks1);
            XX = cipher.doFinal(Crypto);

            // For a 72-byte input this runs nine rounds of XX = E(K1, XX XOR block).
            for(int Cpt = 0; Cpt < (padded.length / 8); Cpt++)
            {
                byte [] Block = new byte[8];
                System.arraycopy(padded, Cpt*8, Block, 0, 8);

                for(int i = 0; i < XX.length;i++)
                {
                    Crypto[i] = (byte)(XX[i] ^ Block[i]);
                }

                cipher.init(Cipher.ENCRYPT_MODE, Ks1);
                XX = cipher.doFinal(Crypto);
            }

            // Only the last chained value gets the decrypt-K2, encrypt-K1 finish, which makes that
            // final step Triple DES.
            cipher.init(Cipher.DECRYPT_MODE, Ks2);
            YY = cipher.doFinal(XX);
            cipher.init(Cipher.ENCRYPT_MODE, Ks1);
            Mac = cipher.doFinal(YY);

            return Mac;

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Builds a 64-byte block and encrypts it with Triple DES in CBC mode from a zero IV under
     * Kauth. As a side effect it replaces IFDRND, which pkiGenerateSessionKeys later reads for the
     * ICV. Returns null after printing on a crypto exception.
     */
    private byte[] generatePKICryptogram(byte[] CardSN, byte[] CardRND,byte[] TRND, byte[] kauth, byte[] kmac )
    {
        try
        {
            IFDRND = SecureRandom.getSeed(8);

            // Layout: 0-7 IFDRND, 8-15 IFDSN, 16-23 card random, 24-31 card serial, 32-63 TRND.
            // CardRND and CardSN need at least 8 bytes, and TRND needs at least 32.
            byte [] S = new byte[64];

            System.arraycopy(IFDRND, 0, S, 0, 8);
            System.arraycopy(IFDSN, 0, S, 8, 8);
            System.arraycopy(CardRND, 0, S, 16, 8);
            System.arraycopy(CardSN, 0, S, 24, 8);
            System.arraycopy(TRND, 0, S, 32, 32);

            //Extract Lhalf and Rhalf of the key and concat L-R-L Form
            byte [] Kauthl = new byte[8];
            byte [] Kauthr = new byte[8];
            System.arraycopy(kauth, 0, Kauthl, 0, 8);
            System.arraycopy(kauth, 8, Kauthr, 0, 8);

            SecretKey secretKey = getLRLKey(Kauthl, Kauthr);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            // 64 bytes is block aligned, so NoPadding yields exactly 64 bytes.
            byte [] Cryptogram = cipher.doFinal(S);
            return Cryptogram;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Encrypts the serial with Triple DES ECB twice, once under K1-K2-K1 and once under K2-K1-K2,
     * and joins the first 8 bytes of each result into a 16-byte key. CSN length must be a multiple
     * of 8; beyond 8 bytes only the first block of each result is kept. Returns null after
     * printing on a crypto exception.
     */
    private byte[] generateDiversifiedKey(byte[] CSN,byte[] MKauthl,byte[] MKauthr)
    {

        try
        {
            SecretKey secretKeyL = getLRLKey(MKauthl,MKauthr);
            SecretKey secretKeyR = getRLRKey(MKauthl,MKauthr);

            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");

            cipher.init(Cipher.ENCRYPT_MODE, secretKeyL);
            byte [] Kauthl = cipher.doFinal(CSN);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeyR);
            byte [] Kauthr = cipher.doFinal(CSN);

            byte [] Kauth = new byte[16];

            System.arraycopy(Kauthl, 0, Kauth, 0, 8);
            System.arraycopy(Kauthr, 0, Kauth, 8, 8);

            return Kauth;

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a secret key using the key specifications and an algorithm
     * It then generates a secret key from the specified secret key factory
     * @param l
     * @param r
     * @return
     * @throws java.security.InvalidKeyException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws java.security.NoSuchAlgorithmException
     */
    private SecretKey getLRLKey(byte[] l, byte[] r)  throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException
    {
        // The 24-byte key is L||R||L, so the first and third DES keys match. l and r must each
        // hold at least 8 bytes.
        byte [] key = new byte[24];
        System.arraycopy(l, 0, key, 0, 8);
        System.arraycopy(r, 0, key, 8, 8);
        System.arraycopy(l, 0, key, 16, 8);
        DESedeKeySpec keySpec = new DESedeKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
        return secretKey;
    }

    /**
     * Creates a secret key using the key specifications and an algorithm
     * It then generates a secret key from the specified secret key factory
     * @param l
     * @param r
     * @return
     * @throws java.security.InvalidKeyException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws java.security.NoSuchAlgorithmException
     */
    private SecretKey getRLRKey(byte[] l, byte[] r)  throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException
    {
        // R||L||R is the mirror of getLRLKey, so the same two halves yield a different key.
        byte [] key = new byte[24];
        System.arraycopy(r, 0, key, 0, 8);
        System.arraycopy(l, 0, key, 8, 8);
        System.arraycopy(r, 0, key, 16, 8);
        DESedeKeySpec keySpec = new DESedeKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
        return secretKey;
    }

    /**
     * Creates a secret key using the key specifications and an algorithm
     * It then generates a secret key from the specified secret key factory
     * @param key
     * @return
     * @throws java.security.InvalidKeyException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws java.security.NoSuchAlgorithmException
     */
    private SecretKey getDESKey(byte[] key) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException
    {
        // DESKeySpec reads only the first 8 bytes of key.
        DESKeySpec keySpec = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        return secretKey;
    }

    /**
     * Unscrambling the scrambled data
     * @param scrambled
     * @return
     */
    private byte[] unscramble(byte[] scrambled){

        // Reads the first 16 bytes of scrambled and returns a new 16-byte array, leaving the input
        // unmodified; the five steps below must stay in this order.
        byte [] tmp = new byte[16];
        byte [] output = new byte[16];

        // Step 1: odd indexes gain 3*i and even indexes lose 3*i; for example, index 5 gets +15
        // and index 4 gets -12. All byte arithmetic wraps modulo 256.
        for (int i = 0; i < 16; i++)
            output[i] = (byte) ((i % 2 == 1) ? scrambled[i] + i * 3 : scrambled[i] - i * 3);

        // Step 2 reverses all 16 bytes.
        for (int i = 0; i < 16; i++)
            tmp[15 - i] = output[i];

        // Step 3 subtracts 10 + i at each index.
        for (int i = 0; i < 16; i++)
            output[i] = (byte) (tmp[i] - (10 + i));

        // Step 4 reverses each 8-byte half separately.
        for (int i = 0; i < 8; i++)
        {
            tmp[i] = output[7 - i];
            tmp[i + 8] = output[15 - i];
        }

        // Step 5 subtracts 11 + i at each index.
        for (int i = 0; i < 16; i++)
            output[i] = (byte) (tmp[i] - (11 + i));

        return output;
    }

    /**
     * Splits the reply into a 64-byte cryptogram and its 8-byte MAC. It recomputes the MAC with
     * Kmac over the cryptogram plus one 0x80 padding block and compares the two. A mismatch
     * returns false; MiddlewareException is thrown only when the MAC cannot be computed.
     */
    private boolean verifyMAC(byte[] cardResponse, byte [] icv) throws MiddlewareException
    {
        byte [] cardCryptogram = new byte[64];
        byte [] cardMac = new byte[8];

        System.arraycopy(cardResponse, 0, cardCryptogram, 0, 64 );
        System.arraycopy(cardResponse, 64, cardMac, 0, 8 );

        byte [] Padding= new byte[]{(byte) 0x80,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        byte [] Padded = new byte[72];

        System.arraycopy(cardCryptogram, 0, Padded, 0, 64);
        System.arraycopy(Padding, 0, Padded, 64, 8);

        byte [] calculatedMac = computeMAC(Padded, Kmac, icv );
        if(calculatedMac==null)
        {
            System.out.println("CalculatedMac is NULL");
            throw new MiddlewareException("CalculatedMac is NULL");
        }

        // MessageDigest.isEqual requires equal lengths and every byte to match.
        return MessageDigest.isEqual(calculatedMac, cardMac );

    }

    /**
     * Returns a 20-byte digest, or null after printing if the algorithm is unavailable.
     */
    private byte[] SHA1(byte[] input)
    {
        try
        {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            return sha1.digest(input);
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the first size bytes of Message, then appends 0x80 and zeros up to the next multiple
     * of 8 strictly above size, so a block-aligned size gains a full extra block.
     */
    private byte[] addPadding(byte [] Message, int size)
    {
        if (Message==null)
        {
            System.out.println("Message NULL");
            return null;
        }

        // For example, size 19 gives numZeros = 7 - 3 = 4 and nsize = 24, while size 16 gives
        // numZeros = 7 and nsize = 24.
        int numZeros = (7-(size % 8));
        int nsize = size + 1 + numZeros;
        byte [] Padded_Message = new byte[nsize];
        Arrays.fill(Padded_Message, (byte) 0);

        System.arraycopy(Message, 0, Padded_Message, 0, size);
        Padded_Message[size] = (byte) 0x80;

        return Padded_Message;

    }

}
