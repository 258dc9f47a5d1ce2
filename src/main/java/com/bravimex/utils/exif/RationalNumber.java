package com.bravimex.utils.exif;

public class RationalNumber {
    private int numerator;
    private int denominator;

    /**
     * Scales by 10^6 (or a smaller power of ten if the result would not fit in an int), truncates,
     * then divides both parts by their gcd. For example, 0.5f gives
     * 500000/1000000 with gcd 500000, so 1/2.
     */
    public RationalNumber(float input){
        int scale = 1000000;
        while (scale > 1 && Math.abs((double) input * scale) > Integer.MAX_VALUE) {
            scale /= 10;
        }
        int inputInt = (int)(input*scale);
        int commonInt = this.transform(inputInt, scale);
        this.numerator = inputInt / commonInt;
        this.denominator = scale / commonInt;
    }

    public int getNumerator(){
        return this.numerator;
    }

    public int getDenominator(){
        return this.denominator;
    }

    //最大公约数
    private int transform(int a, int b){
        if(b==0)return a;
        return transform(b, a%b);
    }
}
