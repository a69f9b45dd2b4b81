/*
 * verifyUpdateSignature returns normally only when the JWT file parses, the PEM text decodes as an
 * RSA X.509 key and all three checks hold; any other outcome ends in
 * CodePushInvalidUpdateException.
 */
package org.belvelin.ota.utils;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;
import org.belvelin.ota.exceptions.CodePushInvalidUpdateException;

/** Checks an update's RS256 JWT against a PEM public key and the update's hash. */
public class SignatureUtils {

    public static void verifyUpdateSignature(String jwtPath, String expectedHash, String publicKey) {
        boolean valid;
        try {
            SignedJWT jwt = SignedJWT.parse(FileUtils.readFileToString(jwtPath).trim());
            // Strips the PEM armour and all whitespace, MIME line breaks included, because the
            // basic Base64 decoder rejects them.
            String base64Key = publicKey.replaceAll("-----(BEGIN|END) PUBLIC KEY-----|\\s", "");
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
            // The checks short-circuit in order: a header other than RS256 fails before the
            // signature is checked, and a missing contentHash claim reads as null and fails the
            // comparison.
            valid = JWSAlgorithm.RS256.equals(jwt.getHeader().getAlgorithm())
                    && jwt.verify(new RSASSAVerifier(key))
                    && expectedHash.equals(jwt.getJWTClaimsSet().getStringClaim("contentHash"));
        } catch (Exception e) {
            // A missing JWT file, a null key or a malformed token all end here, reported as an
            // invalid update rather than an I/O error.
            throw new CodePushInvalidUpdateException("The update's signature could not be verified: " + e);
        }
        if (!valid) {
            throw new CodePushInvalidUpdateException("The update's signature or content hash does not match.");
        }
    }
}
