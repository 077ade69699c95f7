/*
 * Declares IntRangeImpl as a subclass of ProgressionBase with no members.
 */
package range

class IntRangeImpl : ProgressionBase()
