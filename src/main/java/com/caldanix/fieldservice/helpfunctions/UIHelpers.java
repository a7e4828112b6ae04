/*
 * Picks a drawable resource id for a person's avatar from two inputs: an age band taken from
 * getAge, and the value of getType, which chooses one family of images.
 */
package com.caldanix.fieldservice.helpfunctions;

import com.caldanix.fieldservice.R;
import com.caldanix.fieldservice.internal.ministry.Person;

public class UIHelpers
{
    public static int getHouseholderImage(Person person)
    {
        // Age band: above 60 gives 2, above 30 gives 1, and anything else gives 0. Both bounds are
        // exclusive, so age 60 lands in band 1 and age 30 in band 0.
        int age_category = 0;  // young by default
        if(person.getAge() > 60)
        {
            age_category = 2;
        }
        else if(person.getAge() > 30)
        {
            age_category = 1;
        }

        // Types 1, 0 and 3 choose an image by band, types 2 and 4 ignore the band, and any other
        // type falls back to avatar_female.
        switch (person.getType())
        {
            case 1:
            {
                if(age_category == 2)
                    return R.drawable.avatar_old_male;
                else if(age_category == 1)
                    return R.drawable.avatar_male;
                else
                    return R.drawable.avatar_boy;
            }
            case 0:
            {
                if(age_category == 2)
                    return R.drawable.avatar_old_female;
                else if(age_category == 1)
                    return R.drawable.avatar_female;
                else
                    return R.drawable.avatar_girl;
            }
            case 2:
            {
                // This type always uses the girl avatar, whatever the age
                return R.drawable.avatar_girl;
            }
            case 3:
            {
                if(age_category == 2)
                    return R.drawable.avatar_couple_old;
                else if(age_category == 1)
                    return R.drawable.avatar_couple;
                else
                    return R.drawable.avatar_couple_young;
            }
            case 4:
            {
                return R.drawable.avatar_unknown;
            }
            default:
            {
                return R.drawable.avatar_female;
            }
        }
    }
}
