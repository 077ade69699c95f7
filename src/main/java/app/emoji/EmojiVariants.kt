/*
 * Pairs one emoji string with its list of variant strings.
 */
package app.emoji

class EmojiVariants(val emoji: String, val variants: List<String>)
