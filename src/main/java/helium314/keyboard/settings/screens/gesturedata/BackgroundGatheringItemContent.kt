/*
 * Renders one row of a lazy list where the user picks which apps take part in background
 * gathering, working from a list of (package name, label, icon) triples and two shared mutable
 * states. A row's inclusion is derived from both states: when defaultInclude is true the set holds
 * the excluded packages, and otherwise it holds the included ones. Tapping a row flips the
 * package's membership in the set, and the row then recomposes with the opposite status icon. The
 * class is called like a function with the lazy item scope and an item index.
 */
package helium314.keyboard.settings.screens.gesturedata

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import helium314.keyboard.latin.R
import helium314.keyboard.latin.utils.dpToPx

/**
 * Both states are read during composition and written by the click handler, so any change to them
 * recomposes the rows that read them.
 */
class BackgroundGatheringItemContent(
    val items: List<Triple<String, String, Drawable?>>,
    val defaultInclude: MutableState<Boolean>,
    val excludedPackages: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or this lookup throws.
        val (packageName, label, icon) = items[index]
        // For example, with defaultInclude false and the set {a}, package a is included and
        // package b is not.
        val included = if (defaultInclude.value) {
            !excludedPackages.value.contains(packageName)
        } else {
            excludedPackages.value.contains(packageName)
        }
        // The click lambda is remembered with included and packageName as keys, so it is rebuilt
        // whenever the row's state or package changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(included, packageName) {
                        {
                            // the set holds the exceptions to the default, so toggling adds or removes the package
                            if (included == defaultInclude.value)
                                // For example, with default true and the row included, the package
                                // is added and becomes excluded. The += assigns a new set to the
                                // state, which triggers recomposition.
                                excludedPackages.value += packageName
                            else
                                excludedPackages.value -= packageName
                        }
                    }
                )
                .padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(32.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // A null icon leaves the 32dp box empty, so the text stays aligned with rows that
                // do have icons.
                icon?.let {
                    // The drawable is rasterized at the pixel equivalent of 32dp so the bitmap
                    // matches the box size.
                    val size = 32.dpToPx(LocalResources.current)
                    Image(
                        bitmap = it.toBitmap(size, size).asImageBitmap(),
                        contentDescription = label
                    )
                }
            }
            // The weight makes the text column take all the width left between the app icon and
            // the status icon.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.bodyLarge,
                    content = { Text(label) }
                )
                // The package name is drawn in the variant color when the app is not included, so
                // it appears dimmed.
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.bodyMedium,
                    content = {
                        Text(
                            text = packageName,
                            color = if (included) MaterialTheme.colorScheme.onSurface
                                else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                )
            }
            // A check in the primary color marks an included app, and a cross in the error color
            // marks an ignored one.
            if (included) {
                Icon(
                    painter = androidx.compose.ui.res.painterResource(R.drawable.ic_setup_check),
                    contentDescription = "included",
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            } else {
                Icon(
                    painter = androidx.compose.ui.res.painterResource(R.drawable.ic_close),
                    contentDescription = "ignored",
                    modifier = Modifier.size(32.dp),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
