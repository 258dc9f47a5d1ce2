package com.bravimex.utils.exif;

public class RationalNumber {
    private int numerator;
    private int denominator;

    /**
     * Scales by 10^6, truncates, then divides both parts by their gcd. For example, 0.5f gives
     * 500000/1000000 with gcd 500000, so 1/2.
     */
    public RationalNumber(float input){
        int inputInt = (int)(input*1000000);
        int commonInt = this.transform(inputInt, 1000000);
        this.numerator = inputInt / commonInt;
        this.denominator = 1000000 / commonInt;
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
