package com.example.peekpro

import java.security.PrivateKey
import java.security.PublicKey

/** 一对 RSA 密钥（来自 Android Keystore 或本地回退）。 */
class KeyPairHolder(val publicKey: PublicKey, val privateKey: PrivateKey)
