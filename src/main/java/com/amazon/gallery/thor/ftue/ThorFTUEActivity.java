package com.amazon.gallery.thor.ftue;

public class ThorFTUEActivity {}
