<?php
/* phpMyAdmin settings: the app's MySQL server, through its socket. */
$i = 1;
$cfg['Servers'][$i]['host'] = 'localhost';
$cfg['Servers'][$i]['socket'] = dirname(__DIR__) . '/mysql/tmp/mysql.sock';
$cfg['Servers'][$i]['AllowNoPassword'] = true;
