package com.amazon.photos.display.controller;

public class SingleViewController extends AbstractController {
}
