/*
 * Function object that maps a group member to its email text.
 */
package app.flow

import app.model.BizGroupMember

private object EmailExtractor : ((BizGroupMember) -> CharSequence) {
    override fun invoke(member: BizGroupMember): CharSequence {
        return member.email
    }
}
