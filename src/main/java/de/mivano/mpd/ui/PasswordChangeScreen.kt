/*
 * Renders a password-change card whose three field values and mismatch flag live in local Compose
 * state, while the busy flag, minimum length and error text are read from vm.passwordChange.
 * Editing a field clears stale feedback. Submitting first compares the new and repeated values
 * locally, and only on a match calls change with a completion lambda. Forced mode swaps the texts
 * and replaces cancel with logout. The view model error is cleared when the screen enters and
 * leaves composition.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.mivano.mpd.AppViewModel
import de.mivano.mpd.api.WhoAmI
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.common_cancel
import de.mivano.mpd.shared.res.pw_err_mismatch
import de.mivano.mpd.shared.res.pw_forced_intro
import de.mivano.mpd.shared.res.pw_hint_remaining
import de.mivano.mpd.shared.res.pw_label_current
import de.mivano.mpd.shared.res.pw_label_new
import de.mivano.mpd.shared.res.pw_label_repeat
import de.mivano.mpd.shared.res.pw_label_starter
import de.mivano.mpd.shared.res.pw_signed_in_as
import de.mivano.mpd.shared.res.pw_sign_out
import de.mivano.mpd.shared.res.pw_title
import de.mivano.mpd.shared.res.pw_title_forced
import org.jetbrains.compose.resources.stringResource

/**
 * Password change screen, drawn full-screen inside a CardBg card. When [forced],
 * back is not handled here and the only ways out are changing the password or
 * signing out; otherwise back and cancel call [onClose].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PasswordChangeScreen(
    vm: AppViewModel,
    who: WhoAmI,
    forced: Boolean,
    onClose: () -> Unit,
) {
    // Held with remember, so the values survive recomposition but reset to empty each time the
    // screen leaves and re-enters composition; nothing reaches the view model until submit.
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeated by remember { mutableStateOf("") }
    // Set only by the submit click and cleared by edits to the new or repeated field; when true it
    // takes precedence over the view model error in the message slot.
    var mismatch by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry: it drops an error left from an earlier visit, and
    // onDispose drops it again so the next screen does not inherit it.
    DisposableEffect(Unit) {
        vm.passwordChange.error = null
        onDispose { vm.passwordChange.error = null }
    }

    if (!forced) BackHandler { onClose() }
    Box(
        modifier = Modifier.fillMaxSize().background(LoginBg),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters: the vertical 24dp padding sits inside the scroll area so the
        // card keeps a gap from the edges, clip comes before background so the fill gets rounded
        // corners, and the last padding is the card's inner spacing.
        Column(
            // The card scrolls when its content exceeds the viewport.
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(vertical = 24.dp)
                .width(340.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(CardBg)
                .padding(start = 36.dp, top = 40.dp, end = 36.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                if (forced) stringResource(Res.string.pw_title_forced)
                else stringResource(Res.string.pw_title),
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
            Text(
                if (forced) stringResource(Res.string.pw_forced_intro)
                else stringResource(Res.string.pw_signed_in_as, who.user),
                modifier = Modifier.fillMaxWidth().padding(bottom = 26.dp),
                color = if (forced) TaglineGold else LabelGray,
                fontSize = 13.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
            // Every field receives !busy as its fourth argument, so input follows the in-flight
            // state of the change request.
            LoginField(
                if (forced) stringResource(Res.string.pw_label_starter)
                else stringResource(Res.string.pw_label_current),
                oldPassword, { oldPassword = it; vm.passwordChange.error = null },
                !vm.passwordChange.busy, true,
            )
            // Editing the new password clears both the view model error and the local mismatch,
            // since either may refer to the old value.
            LoginField(
                stringResource(Res.string.pw_label_new), newPassword,
                { newPassword = it; vm.passwordChange.error = null; mismatch = false },
                !vm.passwordChange.busy, true,
            )
            // Unlike the other two fields, this one clears only the mismatch and leaves a view
            // model error shown.
            LoginField(
                stringResource(Res.string.pw_label_repeat), repeated,
                { repeated = it; mismatch = false },
                !vm.passwordChange.busy, true,
            )
            // Live minimum-length hint.
            if (newPassword.isNotEmpty() && newPassword.length < vm.passwordChange.minLength) {
                // With minLength 8 and a 5-character new password, this shows 3 remaining out of
                // 8. It is hidden while the field is empty and once the length reaches the
                // minimum.
                Text(
                    stringResource(Res.string.pw_hint_remaining,
                        vm.passwordChange.minLength - newPassword.length,
                        vm.passwordChange.minLength),
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    color = LabelGray,
                    fontSize = 12.sp,
                )
            }
            // Equality of new and repeated is not part of this check. With minLength 8, a
            // non-empty old value, an 8-character new value and a repeat of "a", the button is
            // enabled and the click below sets mismatch instead.
            val canSubmit = !vm.passwordChange.busy &&
                oldPassword.isNotEmpty() &&
                newPassword.length >= vm.passwordChange.minLength &&
                repeated.isNotEmpty()
            // Plain clickable Box; while submitting its label is a plain "…".
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (canSubmit) FocusBlue else FocusBlue.copy(alpha = 0.5f))
                    .clickable(enabled = canSubmit) {
                        // On mismatch no request is sent. Otherwise the lambda is passed as the
                        // last argument to change, and it either calls refreshAfterPasswordChange
                        // or closes.
                        if (newPassword != repeated) mismatch = true
                        else vm.passwordChange.change(oldPassword, newPassword) {
                            // Forced: re-run the check after the change instead of closing.
                            if (forced) vm.refreshAfterPasswordChange() else onClose()
                        }
                    }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows busy on every recomposition, so it reverts once the view model
                // clears the flag.
                Text(
                    if (vm.passwordChange.busy) "…"
                    else stringResource(Res.string.pw_title),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Mismatch or change error, in a slot with a minimum height.
            val message = if (mismatch) stringResource(Res.string.pw_err_mismatch)
                          else vm.passwordChange.error
            // The minimum height keeps a slot reserved for the message so the controls below move
            // less when it appears.
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 18.dp).padding(top = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A null message draws no text, but the Box above still takes its space.
                if (message != null) {
                    Text(
                        message,
                        color = ErrorRed,
                        fontSize = 13.sp,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                }
            }

            // Way out: sign out when forced, otherwise cancel.
            val exit = if (forced) stringResource(Res.string.pw_sign_out)
                       else stringResource(Res.string.common_cancel)
            Text(
                exit,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp)
                    .clickable(enabled = !vm.passwordChange.busy) {
                        // Disabled while busy, so the user cannot log out or close while a change
                        // request is in flight.
                        if (forced) vm.logout() else onClose()
                    }
                    .padding(vertical = 10.dp),
                color = LabelGray,
                fontSize = 13.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }
    }
}
