/*
 * Desktop helpers for Coil images: conversion to a Compose bitmap, and a builder hook that returns
 * the request unchanged.
 */
package de.mivano.mpd.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import coil3.BitmapImage
import coil3.Image
import coil3.request.ImageRequest

/**
 * Returns null for any image that is not a BitmapImage.
 */
internal fun Image.zuImageBitmap(): ImageBitmap? = (this as? BitmapImage)?.bitmap?.asComposeImageBitmap()
internal fun ImageRequest.Builder.softwareBitmap() = this // auf dem Desktop ohne Wirkung
