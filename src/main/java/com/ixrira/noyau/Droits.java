/*
 * Packs four permission levels into one decimal integer, one digit each: thousands for read,
 * hundreds for modify, tens for validate and units for edit. composerDroits builds such a value,
 * and decomposerDroits splits it into an array indexed by the DIGIT_ constants. The test methods
 * compare one position either against another packed value or against a plain level.
 */
package com.ixrira.noyau;

// Droits codés en décimal: un chiffre par droit (lecture, modification, validation, édition)
public class Droits {
    
    /**
     * These indices select entries of the array built by decomposerDroits and must match the order
     * in which it fills them.
     */
    public final static int DIGIT_LECTURE = 0;
    public final static int DIGIT_MODIFICATION = 1;
    public final static int DIGIT_VALIDATION = 2;
    public final static int DIGIT_EDITION = 3;
    
    public final static int POW_LECTURE = 1000;
    public final static int POW_MODIFICATION = 100;
    public final static int POW_VALIDATION = 10;
    public final static int POW_EDITION = 1;

    public final static int ALL_DROITS = 19999;

    public static int[] decomposerDroits(int droits) {
        int[] res = new int[4];
        // The read slot takes everything above the thousands, so it is not limited to one digit.
        // For example, 12345 splits into 12, 3, 4, 5.
        res[0] = droits / POW_LECTURE;
        droits %= POW_LECTURE;
        res[1] = droits / POW_MODIFICATION;
        droits %= POW_MODIFICATION;
        res[2] = droits / POW_VALIDATION;
        droits %= POW_VALIDATION;
        res[3] = droits / POW_EDITION;
        return res;
    }
            
    /**
     * Both values are split and the chosen position compared. With requis 1100 and possedes 1210,
     * read gives 1 >= 1 and modify gives 2 >= 1, both true. A digit outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean testDroitsActivite(int requis, int possedes, int digit) {
        
        int[] dreq = decomposerDroits(requis);
        int[] dposs = decomposerDroits(possedes);
        return (dposs[digit] >= dreq[digit]);
    }
    
    public static boolean droitLectureActivite(int requis, int possedes) {
        
        return testDroitsActivite(requis, possedes, DIGIT_LECTURE);
    }
    
    public static boolean droitModificationActivite(int requis, int possedes) {
        
        return testDroitsActivite(requis, possedes, DIGIT_MODIFICATION);
    }
    
    public static boolean droitValidationActivite(int requis, int possedes) {
        
        return testDroitsActivite(requis, possedes, DIGIT_VALIDATION);
    }
    
    public static boolean droitEditionActivite(int requis, int possedes) {
        
        return testDroitsActivite(requis, possedes, DIGIT_EDITION);
    }
    
    /**
     * Here requis is a single level, not a packed value. testDroitDigit(2, 1210,
     * DIGIT_MODIFICATION) compares 2 with the modify digit 2 and returns true.
     */
    public static boolean testDroitDigit(int requis, int possedes, int digit) {
        
        int[] dposs = decomposerDroits(possedes);
        return (dposs[digit] >= requis);
    }
    
    public static boolean droitLectureDigit(int requis, int possedes) {
        
        return testDroitDigit(requis, possedes, DIGIT_LECTURE);
    }
    
    public static boolean droitModificationDigit(int requis, int possedes) {
        
        return testDroitDigit(requis, possedes, DIGIT_MODIFICATION);
    }
    
    public static boolean droitValidationDigit(int requis, int possedes) {
        
        return testDroitDigit(requis, possedes, DIGIT_VALIDATION);
    }
    
    public static boolean droitEditionDigit(int requis, int possedes) {
        
        return testDroitDigit(requis, possedes, DIGIT_EDITION);
    }
    
    public static int composerDroits(int droitLecture, int droitModification, int droitValidation, int droitEdition) {
    
        // There are no range checks, so a level of 10 or more carries into the next slot.
        // composerDroits(0, 0, 10, 0) equals composerDroits(0, 1, 0, 0), which is 100.
        return droitLecture * POW_LECTURE + droitModification * POW_MODIFICATION + droitValidation * POW_VALIDATION + droitEdition * POW_EDITION;
    }

}
