#!/usr/bin/perl
# Stand-in for the project's FTP script (there is no FTP server here). Called as the tools call it:
#   perl ftp.pl gethost <outfile> 1       the upload hosts (stubs/ftp/hosts.json) into <outfile>
#   perl ftp.pl getlog <outfile> 1        the upload log (stubs/ftp/upload/log.json) into <outfile>
#   perl ftp.pl <ftpserver>,<user>,<password> <file> <remote dir>
#                                         stores <file> under stubs/ftp/upload/<ftpserver><remote dir>/
# An upload exits 1 when stored, 0 when the host or login is unknown or the file can't be read.
use strict;
use warnings;
use FindBin qw($RealBin);
use File::Basename qw(basename);
use File::Copy qw(copy);
use File::Path qw(make_path);
use JSON::PP;

my ($command, $file, $dir) = @ARGV;
my $base = "$RealBin/ftp";
my $logFile = "$base/upload/log.json";

sub readJson {
    my ($path, $default) = @_;
    open(my $in, '<:raw', $path) or return $default;
    local $/;
    my $text = <$in>;
    close($in);
    return decode_json($text);
}

sub writeJson {
    my ($path, $value) = @_;
    open(my $out, '>:raw', $path) or die "cannot write $path\n";
    print $out JSON::PP->new->canonical->encode($value);
    close($out);
}

if ($command eq 'gethost') {
    writeJson($file, readJson("$base/hosts.json", []));
    exit 0;
}
if ($command eq 'getlog') {
    writeJson($file, readJson($logFile, []));
    exit 0;
}

my ($server, $user, $password) = split(/,/, $command);
my ($host) = grep { $_->{ftpserver} eq $server } @{ readJson("$base/hosts.json", []) };
if (!$host || $host->{user} ne ($user // '') || $host->{password} ne ($password // '')) {
    print STDERR "login refused: $server\n";
    exit 0;
}
my $target = "$base/upload/$server$dir";
make_path($target);
if (!copy($file, "$target/" . basename($file))) {
    print STDERR "cannot upload $file\n";
    exit 0;
}
my $log = readJson($logFile, []);
push(@$log, { time => scalar(localtime), server => $server, file => "$dir/" . basename($file) });
writeJson($logFile, $log);
print "uploaded $file to $server$dir\n";
exit 1;
