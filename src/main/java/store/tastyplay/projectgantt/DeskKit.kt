/*
 * Shared helpers for a Compose app that keeps its data in one JSON book: parsing and formatting
 * numbers with a decimal comma, storing the book, drawing common layout and form widgets, and
 * producing CSV, PDF and backup bytes for export. Screens read DeskBook.root and call save with a
 * whole new JSONObject, which goes through the onChange callback, then to the file, then back to
 * Compose. Exports build bytes with deskCsv, deskPdf or backup and wrap them in a DeskOutput. The
 * function from rememberDeskExporter holds that output while the system document picker is open,
 * then writes it to the chosen location.
 */
package store.tastyplay.projectgantt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/**
 * Each call returns a new random UUID string.
 */
internal fun deskId(): String = UUID.randomUUID().toString()

/**
 * Accepts either a comma or a dot as the separator. " 12,5 " becomes "12.5" and then 12.5, while
 * "1234567890" fails the pattern because it has ten digits.
 */
internal fun deskNumber(value: String, positive: Boolean = false): BigDecimal? {
    val clean = value.trim().replace(',', '.')
    // The pattern has no sign, so negative input is rejected here. The positive flag therefore
    // only rules out zero, such as "0,000".
    if (!Regex("\\d{1,9}(\\.\\d{1,3})?").matches(clean)) return null
    val number = clean.toBigDecimalOrNull() ?: return null
    // "999999999" passes the pattern but is over the cap, so it yields null.
    if (number > BigDecimal("100000000")) return null
    if (positive && number.signum() <= 0) return null
    return number
}
/**
 * Rounds half up to two places, so 12.345 gives "12,35 ₽" and 5 gives "5,00 ₽". toPlainString
 * keeps exponent notation out of the text.
 */
internal fun deskMoney(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " ₽"
/**
 * 12.500 gives "12,5". For 100, stripTrailingZeros produces 1E+2, but toPlainString still prints
 * "100".
 */
internal fun deskDecimal(value: BigDecimal): String = value.stripTrailingZeros().toPlainString().replace('.', ',')
/**
 * The 120-character cap matches the limit DeskField puts on single-line input.
 */
internal fun deskName(value: String): String = value.trim().take(120)

internal fun deskToast(context: Context, value: String) { Toast.makeText(context, value, Toast.LENGTH_LONG).show() }

/** What rememberDeskExporter saves; afterSaved runs once the bytes are written. */
internal class DeskOutput(val name: String, val mime: String, val bytes: ByteArray, val afterSaved: () -> Unit = {})

/**
 * The book: a JSONObject kept in a file of the app's storage, started from seed() when there is
 * none. Compose sees root change; save() passes the new book through onChange before it is
 * written, so an invalid book is never stored.
 */
internal class DeskBook(context: Context, seed: () -> JSONObject, private val onChange: (JSONObject) -> Unit) {
    private val file = File(context.filesDir, "book.json")
    // When the file is missing, the seed is written at once, so backup has a file to read. An
    // unparsable file makes the JSONObject constructor throw during construction.
    var root by mutableStateOf(if (file.exists()) JSONObject(file.readText()) else seed().also { file.writeText(it.toString()) })
        private set

    // onChange runs first, so if it throws, nothing is written and root keeps its old value. root
    // is updated only after the write succeeds.
    fun save(next: JSONObject) { onChange(next); file.writeText(next.toString()); root = next }

    // Returns the last stored book as it is on disk.
    fun backup(): ByteArray = file.readBytes()
}

@Composable
internal fun rememberDeskBook(seed: () -> JSONObject, onChange: (JSONObject) -> Unit = {}): DeskBook {
    val context = LocalContext.current
    // remember has no keys, so the book is built once for this call site, and later seed or
    // onChange lambdas are not used.
    return remember { DeskBook(context, seed, onChange) }
}

@Composable
internal fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF256375), background = Color(0xFFF7F8FA))) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary) {
                Column(Modifier.padding(18.dp, 14.dp)) {
                    Text(title, color = Color.White, fontSize = 22.sp)
                    Text(subtitle, color = Color(0xFFE4F0F2), fontSize = 12.sp)
                }
            }
            // weight(1f) gives the content all the height left below the coloured header.
            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp), content = content)
        }
    }
}

@Composable
internal fun DeskNotice(text: String) {
    Card(Modifier.fillMaxWidth().padding(vertical = 7.dp)) { Text(text, Modifier.padding(12.dp), fontSize = 13.sp) }
}

// minLines is the field's minimum height in lines; a value of 1 makes the field single-line.
@Composable
internal fun DeskField(label: String, value: String, change: (String) -> Unit, decimal: Boolean = false, minLines: Int = 1) {
    // Input is cut to 1200 characters in multi-line fields and 120 in single-line ones. The
    // decimal keyboard is only a hint, so the text still has to pass through deskNumber.
    OutlinedTextField(value, { change(it.take(if (minLines > 1) 1200 else 120)) }, Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Text), singleLine = minLines == 1, minLines = minLines)
}

@Composable
internal fun DeskAction(text: String, enabled: Boolean = true, action: () -> Unit) {
    Button(onClick = action, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), enabled = enabled) { Text(text) }
}

@Composable
internal fun DeskForm(title: String, close: () -> Unit, save: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Tapping outside and pressing Cancel both call close, but Save does not close the dialog
    // itself, so the caller's save decides whether to close. The body scrolls once it is taller
    // than 520 dp.
    AlertDialog(onDismissRequest = close, confirmButton = { TextButton(save) { Text("Сохранить") } }, dismissButton = { TextButton(close) { Text("Отмена") } }, title = { Text(title) }, text = { Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState()), content = content) })
}

@Composable
internal fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    // Holds the output between launching the picker and receiving its result. It is cleared on
    // every result, including a cancel.
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val output = pending.value
        pending.value = null
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null && output != null) {
            // A null stream is turned into an error, so it counts as a failed save just like a
            // write exception.
            val saved = runCatching { context.contentResolver.openOutputStream(uri, "w")?.use { it.write(output.bytes) } ?: error("Файл недоступен") }
            // afterSaved runs only after a successful write.
            if (saved.isSuccess) { output.afterSaved(); deskToast(context, "Файл сохранён") } else deskToast(context, "Не удалось сохранить файл; данные книги остались на устройстве")
        }
    }
    return { output, proFeature ->
        fun startSaving() { pending.value = output; Intent(Intent.ACTION_CREATE_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = output.mime; putExtra(Intent.EXTRA_TITLE, output.name) }.also(launcher::launch) }
        // The cast requires the hosting context to be a ComponentActivity when proFeature is true.
        // In that case, starting the picker is handed to ProUi.guard.
        if (proFeature) ProUi.guard(context as ComponentActivity, "Сохранение документа") { startSaving() } else startSaving()
    }
}

// Cells that start like a spreadsheet formula (and are not plain numbers) get a leading apostrophe.
internal fun deskCsv(rows: List<List<String>>): ByteArray = ("\uFEFF" + rows.joinToString("\r\n") { it.joinToString(";") { cell ->
    val safe = cell.replace('\u0000', ' ')
    // Output begins with a UTF-8 BOM, separates cells with semicolons and rows with CRLF, quotes
    // every cell and doubles inner quotes. For example, =SUM(A1) becomes "'=SUM(A1)".
    val formula = safe.trimStart().firstOrNull() in setOf('=', '+', '-', '@')
    // Numbers such as -5 or -3,5 start with a minus sign but are left unprefixed.
    val numeric = safe.matches(Regex("""-?\d+(?:[.,]\d+)?"""))
    "\"${(if (formula && !numeric) "'$safe" else safe).replace("\"", "\"\"")}\""
} } + "\r\n").toByteArray(Charsets.UTF_8)

// A4 pages; long lines are wrapped at a space when one lies in the second half of the fitting text.
internal fun deskPdf(title: String, lines: List<String>): ByteArray {
    // Going over this limit, or the 120-page limit in next(), throws IllegalArgumentException.
    require(lines.size <= 6_000) { "Слишком много строк для документа" }
    val pdf = PdfDocument(); val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f; color = android.graphics.Color.rgb(35, 49, 59); typeface = Typeface.create("sans-serif", Typeface.NORMAL) }; val heading = Paint(body).apply { textSize = 17f; typeface = Typeface.create("sans-serif", Typeface.BOLD) }
    // page stays null until the first next(). y is the baseline of the next line of text.
    var page: PdfDocument.Page? = null; var number = 0; var y = 0f
    // Finishes the previous page, opens a 595×842-point page, draws the header and the date and
    // page number footer, and resets y to 62.
    fun next() { page?.let(pdf::finishPage); number++; require(number <= 120) { "Документ превышает 120 страниц" }; page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, number).create()); page!!.canvas.drawText(BuildConfig.PRO_NAME.removeSuffix(" PRO"), 38f, 30f, Paint(body).apply { textSize = 9f }); page!!.canvas.drawText("${LocalDate.now()} · $number", 450f, 817f, Paint(body).apply { textSize = 9f }); y = 62f }
    fun write(value: String, paint: Paint) { value.replace('\r', ' ').replace('\t', ' ').split('\n').forEach { source -> if (source.isEmpty()) { if (y + 16 > 785f) next(); y += 16f } else { var rest = source; while (rest.isNotEmpty()) { if (y + 22 > 785f) next(); var count = paint.breakText(rest, true, 519f, null).coerceAtLeast(1); if (count < rest.length) { if (count > 1 && rest[count - 1].isHighSurrogate()) count--; rest.substring(0, count).lastIndexOf(' ').let { if (it > count / 2) count = it } }; page!!.canvas.drawText(rest.substring(0, count), 38f, y, paint); rest = rest.substring(count).trimStart(); y += if (paint === heading) 23f else 17f } } } }
    // The finally block closes the document even when a require fails.
    try { next(); write(title, heading); y += 10f; lines.forEach { write(it, body) }; page?.let(pdf::finishPage); page = null; return ByteArrayOutputStream().also(pdf::writeTo).toByteArray() } finally { pdf.close() }
}


@Composable
internal fun DeskAbout(book: DeskBook, export: (DeskOutput, Boolean) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        DeskNotice("Рабочие данные и расчёты остаются на устройстве. Покупка PRO — через Lava; для оплаты и подтверждения доступа нужен интернет. Автоматической продуктовой аналитики и рекламы нет.")
        // runCatching also catches a failure to read the book file. false means this save is not
        // routed through ProUi.guard.
        DeskAction("Сохранить копию книги JSON") { runCatching { export(DeskOutput("${BuildConfig.APPLICATION_ID}.book.json", "application/json", book.backup()), false) }.onFailure { deskToast(context, "Не удалось прочитать исходный файл") } }
        DeskNotice("Копия — обычный файл без пароля. Сохраните её в личной папке перед удалением приложения. Импорт проектов доступен в разделе «Копия».")
        // Catches the failure when no app can open the link.
        DeskAction("Условия и конфиденциальность") { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/privacy"))) }.onFailure { deskToast(context, "Не удалось открыть браузер") } }
        Text("Поддержка: support@apps.example\nAndroidX и Jetpack Compose: Apache License 2.0. Версия ${BuildConfig.VERSION_NAME}.", Modifier.padding(vertical = 12.dp), fontSize = 13.sp)
    }
}
