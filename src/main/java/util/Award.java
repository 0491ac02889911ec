/*
 * Maps an award name to its wall drawable. Silver and bronze have their own, and any other value,
 * gold included, falls back to gold.
 */
package util;

import com.srimax.outputwall.R;

public class Award {

    private String award;

    // award: "gold", "silver" or "bronze", from the award post's post_content
    public Award(String award) {
        this.award = award;
    }

    public int getAwardDrawable() {
        // A null award throws NullPointerException here.
        if (award.equals("silver"))
            return R.drawable.wall_award_silver;
        else if (award.equals("bronze"))
            return R.drawable.wall_award_bronze;
        return R.drawable.wall_award_gold;
    }
}
