package com.amazon.photos.display.controller;

public class SelectController extends AbstractController {
}
