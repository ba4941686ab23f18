/*
 * Checks that on a phone set to Korean, a failed offer-page load shows its retry prompt and both
 * button labels in Korean.
 */
package com.braroria.sdk.activities;

import static org.junit.Assert.assertNotNull;

import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.mocogaunityplugin.BraroriaWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko")
public class KoreanTextTest {

    @Test
    public void dialogsSpeakKoreanOnAKoreanPhone() throws Exception {
        Jobs.server("{\"offers\": [{\"ad_campaign_id\": \"1\"}]}");
        MainActivity game = Jobs.startGame();
        BraroriaWrapper.showOfferCon(0, 0, -1);
        OfferPage page = OfferPage.open(game);
        // Plays a failed load, which brings up the retry prompt.
        page.fail();

        assertNotNull(Jobs.text(page.activity, "광고 페이지를 불러오지 못했습니다. 다시 시도할까요?"));
        assertNotNull(Jobs.text(page.activity, "확인"));
        assertNotNull(Jobs.text(page.activity, "취소"));
    }
}
