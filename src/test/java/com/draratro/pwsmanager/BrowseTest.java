package com.draratro.pwsmanager;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Test
	public void cardTabListsTheCard() throws Exception {
		TopActivity top = Screen.startConnected();
		List<String> texts = Screen.texts(top);
		System.out.println(texts);
		assertTrue(texts.toString(), texts.contains("sunset.jpg"));
	}
}
