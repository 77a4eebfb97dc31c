package project.me.app

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** The config protocol's encoding: AES under the SHA-256 of the key string, written as hex. */
object MyCrypto {
    private fun cipher(mode: Int, key: String) = Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
        init(mode, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES"))
    }

    fun aesEncrypt(text: String, key: String): String =
        Uti.byteToHex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.toByteArray()))

    fun aesDecrypt(text: String, key: String): String =
        String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Uti.hexToByte(text)))
}
