/*
 * Declares an activity that adds nothing to the behaviour it inherits from AbstractBasicActivity.
 */
package com.dravetec.board;

import com.evsalia.nest.AbstractBasicActivity;

public class MainActivity extends AbstractBasicActivity {

}
