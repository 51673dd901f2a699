/*
 * Checks the strict JSON parser and the P-256 signature helpers used for signed data. In every
 * case here, whether malformed JSON or a failed signature step, the rejection must surface as
 * SignedDataException rather than another exception or a false result.
 */
package xyz.elrolin.huixuntong.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SignedDataRulesTest {
  /**
   * Parses the UTF-8 bytes of the text, the same entry point rejects uses.
   */
  private fun parse(text: String) = StrictJsonParser.parse(text.toByteArray())

  private fun rejects(bytes: ByteArray) {
    assertThrows(SignedDataException::class.java) { StrictJsonParser.parse(bytes) }
  }

  @Test
  fun strictJsonTypesAndRejections() {
    // Integers come back as Long, -0 as 0, decimals as Double, and the escapes, including a
    // surrogate pair, decode into one string.
    val value = parse("""{"a":[1,-0,2.5,"\u00e9\ud83d\ude00",true,null],"b":{}}""") as Map<*, *>
    assertEquals(listOf(1L, 0L, 2.5, "é\uD83D\uDE00", true, null), value["a"])
    assertEquals(emptyMap<String, Any>(), value["b"])
    // Rejected: empty or blank input, duplicate keys, text after the value, a leading zero or plus
    // sign, a bare or trailing decimal point, NaN, trailing commas, single quotes, unquoted keys,
    // bad escapes, a lone surrogate, raw control characters, a byte order mark, an integer beyond
    // Long, a vertical tab as whitespace, and nesting 65 deep.
    for (bad in listOf(
      "", " ", """{"a":1,"a":2}""", "{} x", "01", "+1", ".5", "1.", "NaN", "[1,]", "{'a':1}", "{a:1}",
      "\"\\x\"", "\"\\u12G4\"", "\"\\ud800\"", "\"a\u0001\"", "\uFEFF{}", "99999999999999999999", "\u000b1",
      "[".repeat(65) + "]".repeat(65),
    )) rejects(bad.toByteArray())
    // The bytes 0xC0 0xAF are not valid UTF-8, so the string is refused.
    rejects(byteArrayOf('"'.code.toByte(), 0xC0.toByte(), 0xAF.toByte(), '"'.code.toByte()))
    // Depth 64 is accepted: walking the first elements counts 64 nested lists, one fewer than the
    // rejected 65.
    assertEquals(64, generateSequence(parse("[".repeat(64) + "]".repeat(64))) { (it as List<*>).firstOrNull() }.count())
  }

  @Test
  fun signatureFailuresAllThrow() {
    // Keys are on the secp256r1 curve; other is a second valid key that did not sign.
    val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
    val pair = generator.generateKeyPair()
    val other = generator.generateKeyPair()
    val data = "payload".toByteArray()
    // The ECDSA signature is Base64-encoded and passed as bytes, the form verify accepts.
    val signature = Base64.getEncoder().encodeToString(
      Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(data); sign() },
    ).toByteArray()
    val key = P256Signature.p256PublicKey(pair.public.encoded)
    // A successful verification returns normally; any failure would throw.
    P256Signature.verify(data, signature, key)

    // A P-384 key pair, used to show a key on another curve is refused both when verifying and
    // when parsing.
    val p384 = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair()
    // Each case must throw: wrong data, wrong key, null key, a non-Base64 signature, wrong curve,
    // bad key bytes, a length other than the expected one (AAAA decodes to 3 bytes, not 2),
    // misplaced padding, and unparsable PEM.
    for (attempt in listOf<() -> Unit>(
      { P256Signature.verify("other".toByteArray(), signature, key) },
      { P256Signature.verify(data, signature, other.public) },
      { P256Signature.verify(data, signature, null) },
      { P256Signature.verify(data, "not base64!".toByteArray(), key) },
      { P256Signature.verify(data, signature, p384.public) },
      { P256Signature.p256PublicKey(p384.public.encoded) },
      { P256Signature.p256PublicKey(byteArrayOf(1, 2, 3)) },
      { P256Signature.decodeBase64("AAAA", 2) },
      { P256Signature.decodeBase64("AA=A", 10) },
      { P256Signature.readP256PublicKey("not a key".byteInputStream()) },
    )) assertThrows(SignedDataException::class.java) { attempt() }
    // A PEM wrapper with MIME line breaks must read back to the same encoded key.
    val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.public.encoded) + "\n-----END PUBLIC KEY-----\n"
    assertTrue(P256Signature.readP256PublicKey(pem.byteInputStream()).encoded.contentEquals(pair.public.encoded))
  }
}
