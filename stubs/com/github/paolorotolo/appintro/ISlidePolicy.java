// Stand-in for the AppIntro library (not served in a usable form): a slide that may forbid moving on until its condition is met.
package com.github.paolorotolo.appintro;

public interface ISlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
