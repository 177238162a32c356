/*
 * Shows a settings screen for the text and key code that go before and after a scanned barcode,
 * and the order of each pair. Six state values are seeded once from PreferencesManager. Each edit
 * writes the new value to that state and straight to the manager, so there is no save step and
 * nothing to flush on leaving. The preview card feeds the current state and a fixed sample barcode
 * into AutomationUtil.generatePreview, so it follows every change as it is made. The preamble and
 * postamble cards are built the same way, and each calls its own pair of getters and setters.
 */
package com.pelroren.mobxscan.quasar.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.pelroren.mobxscan.quasar.ui.theme.MobXscanQuasarTheme
import com.pelroren.mobxscan.quasar.utils.AutomationUtil
import com.pelroren.mobxscan.quasar.utils.PreferencesManager

/**
 * ExposedDropdownMenuBox and its helpers are experimental Material3 API, so the composable must
 * opt in to use them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreamblePostambleScreen(navController: NavController) {
    // The context comes from the composition, so this screen only works inside a Compose tree that
    // provides one; the preview at the bottom supplies it through the tooling.
    val context = LocalContext.current
    // remember keeps the same manager across recompositions, so getInstance runs only when the
    // screen first enters composition, not on every keystroke.
    val prefsManager = remember { PreferencesManager.getInstance(context) }

    // These remember blocks have no keys, so each value is read from preferences once, when the
    // screen is composed. Preferences changed elsewhere while the screen stays open are not shown
    // until the screen is composed again.
    var preambleText by remember { mutableStateOf(prefsManager.getPreambleText()) }
    var postambleText by remember { mutableStateOf(prefsManager.getPostambleText()) }
    // The list values hold the stored code string, not the label. A stored "61" is shown as "Tab"
    // through the lookup in the keycode fields.
    var preambleList by remember { mutableStateOf(prefsManager.getPreambleList()) }
    var postambleList by remember { mutableStateOf(prefsManager.getPostambleList()) }
    // The order values are compared against "TA" and "AT" from orderOptions. Any other stored
    // string is shown as the first option's label but is left unchanged in state and preferences.
    var preambleOrder by remember { mutableStateOf(prefsManager.getPreambleOrder()) }
    var postambleOrder by remember { mutableStateOf(prefsManager.getPostambleOrder()) }

    // Dropdown expansion states
    var preambleListExpanded by remember { mutableStateOf(false) }
    // Each dropdown has its own flag. A flag is flipped by its box's onExpandedChange and reset to
    // false when an item is picked or the menu is dismissed, so the four menus open and close on
    // their own.
    var postambleListExpanded by remember { mutableStateOf(false) }
    var preambleOrderExpanded by remember { mutableStateOf(false) }
    var postambleOrderExpanded by remember { mutableStateOf(false) }

    // Dropdown options
    val listOptions = listOf(
        "None" to "0",
        "Next" to "65541",
        "Enter" to "66",
        "Search" to "65539",
        "Go" to "65538",
        "Tab" to "61",
        "Down arrow" to "20",
        "Right arrow" to "22",
        "Enter/Search/Go/Next" to "65792"
    )

    // Like listOptions above, each pair is a display label followed by the stored code, and
    // lookups match on the code with find. If two entries shared a code, only the first label
    // could ever be shown. The codes here are all distinct.
    val orderOptions = listOf(
        "Text then Automation" to "TA",
        "Automation then Text" to "AT"
    )

    // statusBarsPadding comes before padding, so the 16dp inset is added below the status bar
    // inset rather than overlapping it. The bottom content padding leaves 80dp of scrollable space
    // after the preview card.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        contentPadding = PaddingValues(bottom = 80.dp)
    ) {
        // Every block is its own LazyColumn item, so the header, subtitle and three cards are laid
        // out lazily as they scroll into view.
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // popBackStack returns to the previous destination. When the back stack has
                // nothing to pop, as with the fresh controller in the preview, it returns false
                // and the screen stays.
                IconButton(onClick = { navController.popBackStack() }) {
                    // The content description gives screen readers a label for the icon-only
                    // button.
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                }
                Text(
                    text = "Preamble & Postamble",
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }

        item {
            // The subtitle is plain text with no state, so it never changes on recomposition.
            Text(
                text = "Configure text and key codes to append before or after barcodes",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 16.dp)
            )
        }

        // Preamble Card
        item {
            // The preamble and postamble cards share the same layout but call different state and
            // setter pairs. A layout change made to one card must also be made to the other.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                // The 16dp inner padding sets the spacing for the title, fields and hint inside
                // the card.
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // Only the title text differs between the two cards.
                    Text(
                        text = "Preamble (Before Barcode)",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )

                    // The text is saved on every keystroke exactly as typed. Escape sequences such
                    // as \t stay as literal characters in both state and preferences, and the raw
                    // string is what goes to generatePreview.
                    OutlinedTextField(
                        value = preambleText,
                        onValueChange = {
                            preambleText = it
                            prefsManager.setPreambleText(it)
                        },
                        label = { Text("Preamble Text") },
                        placeholder = { Text("e.g., CODE:") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                    )

                    // The doubled backslashes in the source display as a single backslash, so the
                    // user sees \t, \r, \n and \x in the hint.
                    Text(
                        text = "Use \\t for tab, \\r for carriage return \\n for new line \\x[unicode number] for any character.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )

                    // Keycode Dropdown
                    ExposedDropdownMenuBox(
                        expanded = preambleListExpanded,
                        onExpandedChange = { preambleListExpanded = !preambleListExpanded }
                    ) {
                        // This field is read-only and only shows the label for the stored code.
                        // For example, "65538" shows as "Go", and a code not found in listOptions
                        // shows as "None". The PrimaryNotEditable anchor makes a tap open the menu
                        // without bringing up a keyboard.
                        OutlinedTextField(
                            value = listOptions.find { it.second == preambleList }?.first ?: "None",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Keycode") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = preambleListExpanded)
                            },
                            modifier = Modifier
                                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                                .fillMaxWidth()
                                .padding(bottom = 16.dp)
                        )
                        // ExposedDropdownMenu is a member of the box's scope, which is why it is
                        // called here without its own import.
                        ExposedDropdownMenu(
                            expanded = preambleListExpanded,
                            onDismissRequest = { preambleListExpanded = false }
                        ) {
                            // On a click, the state is set first so the anchor field shows the new
                            // label on the next recomposition. The code is then saved and the menu
                            // closed. Picking the current option again just saves the same value.
                            listOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option.first) },
                                    onClick = {
                                        preambleList = option.second
                                        prefsManager.setPreambleList(option.second)
                                        preambleListExpanded = false
                                    }
                                )
                            }
                        }
                    }

                    // Order Dropdown
                    ExposedDropdownMenuBox(
                        expanded = preambleOrderExpanded,
                        onExpandedChange = { preambleOrderExpanded = !preambleOrderExpanded }
                    ) {
                        // The fallback label matches the first orderOptions entry, so an unknown
                        // or missing order is shown as "Text then Automation".
                        OutlinedTextField(
                            value = orderOptions.find { it.second == preambleOrder }?.first ?: "Text then Automation",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Order") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = preambleOrderExpanded)
                            },
                            modifier = Modifier
                                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                                .fillMaxWidth()
                        )
                        // Bound to the same flag as its box, so the menu and the trailing arrow
                        // icon always agree on whether it is open.
                        ExposedDropdownMenu(
                            expanded = preambleOrderExpanded,
                            onDismissRequest = { preambleOrderExpanded = false }
                        ) {
                            // Mirrors the keycode menu. It updates state, saves the order code,
                            // then collapses.
                            orderOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option.first) },
                                    onClick = {
                                        preambleOrder = option.second
                                        prefsManager.setPreambleOrder(option.second)
                                        preambleOrderExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Postamble Card
        item {
            // Postamble counterpart of the preamble card. It reads and writes only the postamble
            // state and setters.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // The title is the only visible difference from the preamble card header.
                    Text(
                        text = "Postamble (After Barcode)",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )

                    // Each keystroke sets postambleText and saves it, so the preview below updates
                    // as the user types.
                    OutlinedTextField(
                        value = postambleText,
                        onValueChange = {
                            postambleText = it
                            prefsManager.setPostambleText(it)
                        },
                        label = { Text("Postamble Text") },
                        placeholder = { Text("e.g., DONE") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp)
                    )

                    // Same hint text as the preamble card. If the supported escapes change, both
                    // copies need the same edit.
                    Text(
                        text = "Use \\t for tab, \\r for carriage return \\n for new line \\x[unicode number] for any character.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )

                    // Keycode Dropdown
                    ExposedDropdownMenuBox(
                        expanded = postambleListExpanded,
                        onExpandedChange = { postambleListExpanded = !postambleListExpanded }
                    ) {
                        // Looks up the stored postamble code with the same find and "None"
                        // fallback as the preamble field.
                        OutlinedTextField(
                            value = listOptions.find { it.second == postambleList }?.first ?: "None",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Keycode") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = postambleListExpanded)
                            },
                            modifier = Modifier
                                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                                .fillMaxWidth()
                                .padding(bottom = 16.dp)
                        )
                        // Dismissing by tapping outside only closes the menu and leaves the stored
                        // code as it was.
                        ExposedDropdownMenu(
                            expanded = postambleListExpanded,
                            onDismissRequest = { postambleListExpanded = false }
                        ) {
                            // Saves through setPostambleList, so the two keycode menus never share
                            // a stored value.
                            listOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option.first) },
                                    onClick = {
                                        postambleList = option.second
                                        prefsManager.setPostambleList(option.second)
                                        postambleListExpanded = false
                                    }
                                )
                            }
                        }
                    }

                    // Order Dropdown
                    ExposedDropdownMenuBox(
                        expanded = postambleOrderExpanded,
                        onExpandedChange = { postambleOrderExpanded = !postambleOrderExpanded }
                    ) {
                        // Uses the same "Text then Automation" fallback as the preamble order
                        // field.
                        OutlinedTextField(
                            value = orderOptions.find { it.second == postambleOrder }?.first ?: "Text then Automation",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Order") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = postambleOrderExpanded)
                            },
                            modifier = Modifier
                                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                                .fillMaxWidth()
                        )
                        // Closes on dismiss without changing postambleOrder.
                        ExposedDropdownMenu(
                            expanded = postambleOrderExpanded,
                            onDismissRequest = { postambleOrderExpanded = false }
                        ) {
                            // Saves "TA" or "AT" through setPostambleOrder and closes the menu.
                            orderOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option.first) },
                                    onClick = {
                                        postambleOrder = option.second
                                        prefsManager.setPostambleOrder(option.second)
                                        postambleOrderExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Preview Card
        item {
            // The preview card reads all six state values, so any edit above causes it to
            // recompose with fresh output.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // A fixed heading above the computed result.
                    Text(
                        text = "Preview",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )

                    // The sample is a constant, so any difference in the preview comes only from
                    // the settings above.
                    val sampleBarcode = "123456789"
                    // generatePreview is called directly in composition, with no remember, so it
                    // runs again on every recomposition of this item. It gets the raw state
                    // values, including uninterpreted escapes and code strings.
                    val preview = AutomationUtil.generatePreview(
                        barcode = sampleBarcode,
                        preambleText = preambleText,
                        preambleList = preambleList,
                        preambleOrder = preambleOrder,
                        postambleText = postambleText,
                        postambleList = postambleList,
                        postambleOrder = postambleOrder
                    )

                    // When the output is exactly the sample string, it is labelled as the sample.
                    // Any other output is labelled as the result. The background comes before
                    // padding, so the rounded shaded area includes the 8dp inset around the text.
                    Text(
                        text = if (preview == sampleBarcode) "Sample Barcode: $sampleBarcode" else "Result: $preview",
                        modifier = Modifier
                            .background(
                                color = MaterialTheme.colorScheme.surfaceVariant,
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(8.dp)
                            .fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Design-time preview of the screen inside the app theme.
 */
@Composable
@Preview
fun PreamblePostambleScreenPreview() {
    // Wrapping in the app theme makes MaterialTheme lookups inside the screen resolve to the app's
    // colours and type.
    MobXscanQuasarTheme {
        // A new controller has nothing on its back stack, so the back button in the preview does
        // not navigate anywhere.
        PreamblePostambleScreen(navController = rememberNavController())
    }
}
