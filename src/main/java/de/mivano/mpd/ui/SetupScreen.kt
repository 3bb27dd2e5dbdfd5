/*
 * Renders the first sign-in screen as a centered, scrollable card whose fields read and write
 * server address, user name and password directly on the shared AppViewModel, so the view model
 * holds all form state and this code holds none of it. An address handed over through
 * PendingSetupUrl is copied into the view model once and then cleared. The sign-in button becomes
 * active only when the view model is not busy and all three fields are filled, and it calls
 * vm.login(). Any error text the view model exposes appears beneath the button. While the view
 * model holds a pending certificate, a trust dialog is laid over the card, and its two buttons
 * hand the decision back to the view model.
 */
package de.mivano.mpd.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import de.mivano.mpd.AppViewModel
import de.mivano.mpd.PendingSetupUrl
import de.mivano.mpd.api.CertInfo
import de.mivano.mpd.shared.res.Res
import de.mivano.mpd.shared.res.cancel
import de.mivano.mpd.shared.res.cert_trust
import de.mivano.mpd.shared.res.setup_cert_body
import de.mivano.mpd.shared.res.setup_cert_sha
import de.mivano.mpd.shared.res.setup_cert_title
import de.mivano.mpd.shared.res.setup_cert_valid_until
import de.mivano.mpd.shared.res.setup_demo_prefix
import de.mivano.mpd.shared.res.setup_from_link
import de.mivano.mpd.shared.res.setup_http_warning
import de.mivano.mpd.shared.res.setup_label_password
import de.mivano.mpd.shared.res.setup_label_server
import de.mivano.mpd.shared.res.setup_label_user
import de.mivano.mpd.shared.res.setup_sign_in

// Farben der Login-Karte.
val LoginBg = Color(0xFF2C3E50)
/**
 * CardBg fills the card drawn on top of the full-screen LoginBg, and FieldBg is reused by DemoHint
 * so the hint box matches the input fields.
 */
val CardBg = Color(0xFF1A2530)
val FieldBg = Color(0xFF253040)
val FieldBorder = Color(0xFF3A4A5A)
val FocusBlue = Color(0xFF2E75B6)
val LabelGray = Color(0xFFAAAAAA)
val TaglineGold = Color(0xFFC8922A)
val ErrorRed = Color(0xFFE74C3C)

/**
 * Erstanmeldung: zentrierte Karte mit Name, Tagline und den Feldern Server, Benutzer,
 * Passwort. Liegt ein Zertifikat zur Bestaetigung vor, erscheint der Vertrauensdialog.
 */
@Composable
fun SetupScreen(vm: AppViewModel, modifier: Modifier = Modifier) {
    // Eine per Link uebergebene Adresse ueberschreibt die eingetragene und wird danach verbraucht.
    val vorgabe = PendingSetupUrl.value.value
    // Keyed on the pending value, so the effect reruns whenever it changes. Clearing it to null
    // below can start one more run, and there the blank check makes that run do nothing.
    LaunchedEffect(vorgabe) {
        if (!vorgabe.isNullOrBlank()) {
            vm.serverUrl = vorgabe
            PendingSetupUrl.value.value = null
            // The effect body is not a composable scope, so stringResource cannot be called here,
            // and the text is resolved through vm.t instead.
            vm.meldung(vm.t(Res.string.setup_from_link), true)
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .background(LoginBg),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The outer 24dp padding comes before the clip, leaving a
        // margin around the card inside the scroll area. The clip comes before the background,
        // which rounds the card's corners. The last padding comes after the background, so it
        // spaces the content inside the card.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(vertical = 24.dp)
                .width(340.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(CardBg)
                .padding(start = 36.dp, end = 36.dp, top = 40.dp, bottom = 32.dp),
        ) {
            Text(
                "My Photo Diary",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            )
            Text(
                "where your memories stay yours.",
                color = TaglineGold,
                fontSize = 12.sp,
                fontStyle = FontStyle.Italic,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(bottom = 28.dp),
            )

            // The Uri keyboard type applies only because password is false. The placeholder shows
            // only while the field is empty.
            LoginField(
                label = stringResource(Res.string.setup_label_server),
                value = vm.serverUrl,
                onChange = { vm.serverUrl = it },
                enabled = !vm.busy,
                password = false,
                keyboardType = KeyboardType.Uri,
                placeholder = "https://192.168.1.2:5001",
            )
            // Bei http:// nur ein Hinweis, kein Block.
            if (vm.serverUrl.trim().startsWith("http://")) {
                Text(
                    stringResource(Res.string.setup_http_warning),
                    color = TaglineGold,
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                )
            }
            LoginField(
                label = stringResource(Res.string.setup_label_user),
                value = vm.username,
                onChange = { vm.username = it },
                enabled = !vm.busy,
            )
            LoginField(
                label = stringResource(Res.string.setup_label_password),
                value = vm.password,
                onChange = { vm.password = it },
                enabled = !vm.busy,
                password = true,
            )

            // Server and user must contain a non-space character, while the password only has to
            // be non-empty. For example, a password of "  " enables the button, but a user name of
            // "  " does not.
            val enabled = !vm.busy &&
                vm.serverUrl.isNotBlank() && vm.username.isNotBlank() && vm.password.isNotEmpty()
            // The button is a clickable Box rather than a Material button. When disabled it keeps
            // the same color at half alpha, and clickable(enabled = false) ignores taps.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (enabled) FocusBlue else FocusBlue.copy(alpha = 0.5f))
                    .clickable(enabled = enabled) { vm.login() }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While a login runs, the label is replaced by an ellipsis, and the fields and the
                // button are disabled through the same busy flag.
                Text(
                    if (vm.busy) "…" else stringResource(Res.string.setup_sign_in),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Reservierter Platz fuer die Fehlermeldung.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 18.dp).padding(top = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A null error leaves the box empty but keeps its minimum height, so the card does
                // not jump when a message appears or disappears.
                vm.error?.let {
                    Text(it, color = ErrorRed, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }

            // The click fills only user and password and leaves the server address as it is. It is
            // disabled while busy, so it cannot overwrite the fields during a login.
            DemoHint(enabled = !vm.busy, onClick = {
                vm.username = "mpd-demo"
                vm.password = "mpd-demo"
            })
        }
    }

    // The dialog is placed outside the card's Box and is shown for as long as pendingCert is
    // non-null. It keeps no state of its own, so it closes only once the view model clears
    // pendingCert.
    vm.pendingCert?.let { cert ->
        CertTrustDialog(cert = cert, onTrust = vm::trustPendingCert, onDismiss = vm::dismissPendingCert)
    }
}

/** Beschriftetes Eingabefeld der Login-Karte; mit [password] maskiert. */
@Composable
fun LoginField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    placeholder: String? = null,
) {
    // Each field instance keeps its own focus flag, set by onFocusChanged, and the flag only
    // switches the border between FocusBlue and FieldBorder.
    var fokus by remember { mutableStateOf(false) }
    Text(
        label,
        color = LabelGray,
        fontSize = 13.sp,
        modifier = Modifier.padding(bottom = 5.dp),
    )
    // For a password field the keyboard type is forced to Password, whatever keyboardType was
    // passed in.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(color = Color(0xFFE0E0E0), fontSize = 15.sp),
        cursorBrush = SolidColor(FocusBlue),
        visualTransformation = if (password) PasswordVisualTransformation()
            else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else keyboardType,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(FieldBg)
            .border(1.dp, if (fokus) FocusBlue else FieldBorder, RoundedCornerShape(6.dp))
            .onFocusChanged { fokus = it.isFocused },
        // Innenabstand und Platzhalter im decorationBox.
        decorationBox = { innen ->
            Box(
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn in the same Box before the field, so typed text
                // replaces it as soon as value holds one character.
                if (value.isEmpty() && placeholder != null) {
                    Text(placeholder, color = LabelGray.copy(alpha = 0.5f), fontSize = 15.sp)
                }
                // The decorationBox must call the inner text field exactly once; leaving this out
                // would hide the editable text.
                innen()
            }
        },
    )
}

/**
 * Gestrichelter Hinweis auf die Demo-Kennung. Ein Klick uebernimmt sie in die Felder.
 */
@Composable
private fun DemoHint(enabled: Boolean, onClick: () -> Unit) {
    // The dashed outline is drawn in drawBehind because Modifier.border has no dash option. It
    // comes after background, so the stroke is drawn over the fill and is clipped by the same
    // rounded shape.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(FieldBg)
            .drawBehind {
                // The 6dp radius equals the clip's corner radius, so the dashes follow the clipped
                // outline.
                val r = 6.dp.toPx()
                drawRoundRect(
                    color = FieldBorder,
                    cornerRadius = CornerRadius(r),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f)),
                    ),
                )
            }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only the prefix comes from resources. The highlighted credentials are fixed text built
        // by demoHintText.
        Text(
            demoHintText(stringResource(Res.string.setup_demo_prefix)),
            color = LabelGray,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
    }
}

/** Demo-Kennung hervorgehoben: Gold, halbfett. */
private fun demoHintText(prefix: String): AnnotatedString = buildAnnotatedString {
    // The two highlighted runs are the same user name and password that DemoHint's click handler
    // in SetupScreen writes into the fields, so both places must change together.
    append(prefix)
    withStyle(SpanStyle(color = TaglineGold, fontWeight = FontWeight.SemiBold)) { append("mpd-demo") }
    append(" · ")
    withStyle(SpanStyle(color = TaglineGold, fontWeight = FontWeight.SemiBold)) { append("mpd-demo") }
}

/** Dialog zum Vertrauen des vorliegenden Serverzertifikats. */
@Composable
private fun CertTrustDialog(cert: CertInfo, onTrust: () -> Unit, onDismiss: () -> Unit) {
    // onDismissRequest uses the same callback as Cancel, so tapping outside the dialog or pressing
    // back rejects the certificate in the same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onTrust) { Text(stringResource(Res.string.cert_trust)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel)) } },
        title = { Text(stringResource(Res.string.setup_cert_title)) },
        text = {
            Column {
                Text(stringResource(Res.string.setup_cert_body))
                Text(cert.subject, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
                // The expiry date and the fingerprint are passed as format arguments into
                // localized strings. The fingerprint is set in monospace so its characters line up
                // for comparison.
                Text(stringResource(Res.string.setup_cert_valid_until, cert.validUntil), fontSize = 12.sp)
                Text(
                    stringResource(Res.string.setup_cert_sha, cert.fingerprintDisplay),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        },
    )
}
