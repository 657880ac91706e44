package com.valvovex.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LinkInputTest {
    @Test
    fun sharedTextYieldsItsFirstWebLink() {
        assertEquals(
            "https://www.instagram.com/reel/Cabc123/",
            LinkInput.extract("Watch this (https://www.instagram.com/reel/Cabc123/) and https://example.com/b"),
        )
    }

    @Test
    fun textWithoutALinkYieldsNothing() {
        assertNull(LinkInput.extract("no link in here, just words"))
        assertNull(LinkInput.extract("   "))
    }

    @Test
    fun intentLinksBecomeWebLinks() {
        assertEquals(
            "https://www.instagram.com/p/xyz/",
            LinkInput.extract("open intent://applink.instagram.com/p/xyz/#Intent;package=com.instagram.android;end"),
        )
    }

    @Test
    fun linksWithCredentialsAreRefused() {
        assertNull(LinkInput.extract("https://user:secret@example.com/video.mp4"))
    }
}
