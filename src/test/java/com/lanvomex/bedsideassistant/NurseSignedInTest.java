package com.lanvomex.bedsideassistant;

import org.junit.Before;

/** A ServerTest that starts signed in as nurse1 at WARD-A, as LoginActivity leaves the prefs. */
public abstract class NurseSignedInTest extends ServerTest {
    @Before
    public void signInNurse() {
        TestSupport.signIn("nurse1", false, "WARD-A");
    }
}
