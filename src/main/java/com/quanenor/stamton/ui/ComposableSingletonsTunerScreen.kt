/*
 * Holds two composable lambdas as single shared instances. One is a settings icon tinted brass and
 * labelled from a string resource. The other is an image block, run with AnimatedContentScope as
 * receiver, that takes a drawable resource id.
 */
package com.quanenor.stamton.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.quanenor.stamton.R

internal object ComposableSingletonsTunerScreen {

    val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Tune,
            contentDescription = stringResource(R.string.settings),
            tint = Vintage.brass
        )
    }

    /**
     * The image fills the height, and its width is 0.5539474 × height, so 400 dp tall gives about
     * 222 dp wide; a null contentDescription leaves it out of accessibility.
     */
    val markusImage: @Composable AnimatedContentScope.(Int) -> Unit = { res: Int ->
        Image(
            painter = painterResource(res),
            contentDescription = null,
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(0.5539474f),
            contentScale = ContentScale.Fit
        )
    }
}
