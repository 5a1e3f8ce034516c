// Stand-in for CMU PocketSphinx (edu.cmu.pocketsphinx.Hypothesis): the text the recogniser
// decoded.
package edu.cmu.pocketsphinx;

public class Hypothesis {

    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
