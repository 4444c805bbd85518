package com.garterex.app.processor

/** Escapa um prefixo para uso literal dentro de uma Regex. */
internal object ExtractAddressesPrefixEscape : Function1<String, CharSequence> {
    /**
     * Quotes the whole prefix, so "R$" matches literally rather than acting as an anchor.
     */
    override fun invoke(prefix: String): String = 
        Regex.escape(prefix)
}
