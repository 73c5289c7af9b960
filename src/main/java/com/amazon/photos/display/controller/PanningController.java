package com.amazon.photos.display.controller;

public class PanningController extends AbstractController {
}
